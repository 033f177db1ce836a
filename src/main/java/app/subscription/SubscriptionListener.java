/*
 * Callback contract for reporting subscription setup steps, outcomes, user actions, tracked
 * events, counts, errors, network identifiers and device security state to an implementer;
 * SubscriptionEvent pairs each event constant with a fixed label string.
 */
package app.subscription;

import com.velledex.common.config.SetupStepConfig;

import app.core.SecuritySubType;

public interface SubscriptionListener {

    /**
     * Each constant's label is fixed at declaration and returned by getName, which differs from
     * the built-in name(): SHOW_UNSECURED_NOTIFICATION.getName() returns
     * "M_1_UnsecuredWiFiPrompt_Notify", while name() returns "SHOW_UNSECURED_NOTIFICATION".
     */
    enum SubscriptionEvent {

        SHOW_UNSECURED_NOTIFICATION("M_1_UnsecuredWiFiPrompt_Notify"),
        ACTION_NOTIFICATION_ADD_SECURITY_ACTION("M_2_UnsecuredWiFiPrompt_AddSecurity"),
        ACTION_NOTIFICATION_DISMISS_ACTION("M_2_UnsecuredWiFiPrompt_Decline"),

        ACTION_PURCHASE_STEP_PURCHASE("M_2_3_PurchaseStep_ClickedBuy"),
        ACTION_PURCHASE_DIALOG_PURCHASE("M_3_3_PurchaseDialogSubscribe_Clicked"),
        ACTION_PURCHASE_DIALOG_RESUBSCRIBE("M_3_4_PurchaseDialogResubscribe_Clicked"),
        ACTION_PURCHASE_STEP_RESTORE("M_2_5_PurchaseStep_CheckSubscription"),

        ACTION_MENU_SCREEN_RESUBSCRIBE("M_5_MenuScreen_Resubscribe"),
        ACTION_MENU_SCREEN_UNSUBSCRIBE("M_6_MenuScreen_Unsubscribe"),

        ACTION_UNSUBSCRIBE_DIALOG_UNSUBSCRIBE("M_6_1_UnsubscribeDialog_Unsubscribe"),
        ACTION_UNSUBSCRIBE_DIALOG_CANCEL("M_6_2_UnsubscribeDialog_KeepSecurity"),

        RESPONSE_PURCHASE_SUCCESS("M_7_1_PurchaseSuccess"),
        RESPONSE_RESTORE_SUCCESS("M_7_2_RestoreSuccess"),
        RESPONSE_UNSUBSCRIBE_SUCCESS("M_7_3_UnsubscribeSuccessfulDialog_Display"),
        RESPONSE_PURCHASE_FAILED("M_8_1_PurchaseFailed_Dialog"),
        ACTION_PURCHASE_DIALOG_CANCELLED("M_8_5_PurchaseDialog_Cancelled"),
        RESPONSE_UNSUBSCRIBE_FAILED("M_8_6_UnsubFailed_Dialog");

        public final String label;

        SubscriptionEvent(final String label)
        {
            this.label = label;
        }

        /**
         * Delegates to values(), which builds a new array on each call, so callers may change the
         * returned array without affecting the enum.
         */
        public static SubscriptionEvent[] allValues()
        {
            return SubscriptionEvent.values();
        }

        public String getName() { return this.label; }
    }

    void onSetupStep(int id, SetupStepConfig setupStep);

    void onCancel();

    /**
     * Takes a boxed Boolean, so implementations may receive null as well as true or false.
     */
    void onSuccess(Boolean isSubscribed);

    void onAction(String actionType, String actionName, String ruleSetName);

    void onEvent(String eventType, String message);

    void onMessage(String message);

    void onTimedEvent(String message, String eventType, String message2, long l);

    void onCount(String eventType, String message, int i);

    void onTrackingEvent(String eventType, String message);

    void onError(String message);

    void onSsid(String ssid);

    void onBssid(String bssid);

    void onDeviceState(SecuritySubType state);

    /** The user opened the app's main screen. */
    void logAppOpen();

}
