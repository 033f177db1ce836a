/*
 * Holds defaults for an open Wi-Fi prompt: an enable flag, a threshold value, display strings and
 * a display duration. Each has a getter and setter, and validation accepts any values.
 */
package com.velledex.common.config;

public class OpenWifiDetectionConfig implements MoboConfigBase {

    /**
     * Off by default. The fields are package-private, so classes in this package can change them
     * without using the setters.
     */
    boolean isEnabled = false;
    /**
     * Default threshold; neither the setter nor validate checks its range.
     */
    int threshold = -67;

    String title = "Wi-Fi Boost";
    /**
     * Contains the literal ${SSID} placeholder; nothing in this class substitutes it.
     */
    String bodySingleSSID = "Join ${SSID} for faster and secure internet access";
    String bodyMultipleSSID = "Join an open Wi-Fi for faster and secure internet access";
    String cancel = "No, thanks";
    String confirm = "Yes, boost me!";
    /**
     * Also carries the ${SSID} placeholder, left unreplaced here.
     */
    String connectConfirmation = "Connecting to ${SSID}";

    long notificationDurationMillis = 86400000L; //24 hours
    public String getBodyMultipleSSID() {
        return bodyMultipleSSID;
    }

    public String getBodySingleSSID() {
        return bodySingleSSID;
    }

    public String getCancel() {
        return cancel;
    }

    public String getConfirm() {
        return confirm;
    }

    public String getConnectConfirmation() {
        return connectConfirmation;
    }

    public long getNotificationDurationMillis() {
        return notificationDurationMillis;
    }

    public int getThreshold() {
        return threshold;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setBodyMultipleSSID(String bodyMultipleSSID) {
        this.bodyMultipleSSID = bodyMultipleSSID;
    }

    public void setBodySingleSSID(String bodySingleSSID) {
        this.bodySingleSSID = bodySingleSSID;
    }

    public void setCancel(String cancel) {
        this.cancel = cancel;
    }

    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    public void setConnectConfirmation(String connectConfirmation) {
        this.connectConfirmation = connectConfirmation;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public void setNotificationDurationMillis(long notificationDurationMillis) {
        this.notificationDurationMillis = notificationDurationMillis;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * No checks are made, so empty strings, any threshold and zero or negative durations are all
     * accepted.
     */
    @Override
    public void validate() throws IllegalArgumentException {

    }
}
