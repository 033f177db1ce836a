package com.velledex.common.config;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URLs for the app's external links. The defaults cover all of them except appStore and
 * onlineDocumentation.
 */
public class ExternalLinks implements MoboConfigBase {
    private String website = "https://www.company.example";
    private String requestMoreInfo = "https://www.company.example/partners";
    private String faqs = "https://www.company.example/faqs/";
    private String privacyPolicy = "https://www.company.example/app-privacy-policy/";
    private String termsAndConditions = "https://www.company.example/app-terms-service";
    private boolean displayInApp = true;
    private String appStore;
    private String onlineDocumentation;
    /**
     * Null means unset, so that isShouldDisplayTermsInApp() can fall back to displayInApp.
     */
    @Deprecated
    private Boolean shouldDisplayTermsInApp = null;

    public String getAppStore() {
        return appStore;
    }

    public String getFaqs() {
        return faqs;
    }

    public String getOnlineDocumentation() {
        return onlineDocumentation;
    }
    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getRequestMoreInfo() {
        return requestMoreInfo;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public String getWebsite() {
        return website;
    }

    public boolean isDisplayInApp() {
        return displayInApp;
    }

    /**
     * Falls back to isDisplayInApp() when unset.
     */
    public boolean isShouldDisplayTermsInApp() {
        return shouldDisplayTermsInApp != null ? shouldDisplayTermsInApp : isDisplayInApp();
    }

    public void setAppStore(String appStore) {
        this.appStore = appStore;
    }

    public void setDisplayInApp(boolean displayInApp) {
        this.displayInApp = displayInApp;
    }

    public void setFaqs(String faqs) {
        this.faqs = faqs;
    }

    public void setOnlineDocumentation(String onlineDocumentation) {
        this.onlineDocumentation = onlineDocumentation;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public void setRequestMoreInfo(String requestMoreInfo) {
        this.requestMoreInfo = requestMoreInfo;
    }

    /**
     * @see #isShouldDisplayTermsInApp()
     * @param shouldDisplay
     */
    public void setShouldDisplayTermsInApp(boolean shouldDisplay) {
        this.shouldDisplayTermsInApp = shouldDisplay;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        try {
            // Every link is checked in order, and the first malformed one aborts validation.
            // appStore is not checked. new URL(null) throws MalformedURLException, so validation
            // fails while onlineDocumentation is unset.
            new URL(website);
            new URL(requestMoreInfo);
            new URL(faqs);
            new URL(privacyPolicy);
            new URL(termsAndConditions);
            new URL(onlineDocumentation);
        } catch (MalformedURLException e) {
            // The message carries the cause's text, which describes the link that failed.
            throw new IllegalArgumentException("external links must be valid URLs: " + e.getMessage(), e);
        }
    }
}
