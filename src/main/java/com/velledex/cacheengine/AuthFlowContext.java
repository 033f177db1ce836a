package com.velledex.cacheengine;

/**
 * The texts of the subscription dialog (FeatureManager.getSubscriptionDialogText): title,
 * description and the three buttons (subscribe, cancel, unsubscribe).
 */
public class AuthFlowContext {
    private final String title;
    private final String description;
    private final String subscribeButtonText;
    private final String cancelButtonText;
    private final String unsubscribeButtonText;

    public AuthFlowContext(String title, String description, String subscribeButtonText, String cancelButtonText,
                           String unsubscribeButtonText) {
        this.title = title;
        this.description = description;
        this.subscribeButtonText = subscribeButtonText;
        this.cancelButtonText = cancelButtonText;
        this.unsubscribeButtonText = unsubscribeButtonText;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSubscribeButtonText() {
        return subscribeButtonText;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public String getUnsubscribeButtonText() {
        return unsubscribeButtonText;
    }
}
