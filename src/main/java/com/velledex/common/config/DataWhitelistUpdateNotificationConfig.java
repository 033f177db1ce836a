package com.velledex.common.config;

/**
 * The notification about an updated optimisation whitelist: off by default; when on, its dialog
 * title replaces the general one if given.
 */
public class DataWhitelistUpdateNotificationConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private String notificationDialogTitle;

    public boolean getEnabled() {
        return enabled;
    }

    public String getNotificationDialogTitle() {
        return notificationDialogTitle;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
