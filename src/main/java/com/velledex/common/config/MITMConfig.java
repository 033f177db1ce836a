package com.velledex.common.config;

/**
 * Texts of the warning shown when a man-in-the-middle is detected on a Wi-Fi network, and whether
 * such a network is verified at all. The dialog shows the SSID in bold followed by the body.
 */
public class MITMConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private boolean verifyMITM = false;
    private String mitmDialogHeading = "Warning";
    private String mitmDialogBody = "may be intercepting your traffic. Disconnect from this network?";
    private String mitmDialogDisconnect = "Disconnect";
    private String mitmDialogDismiss = "Dismiss";

    public boolean isVerifyMITM() {
        return verifyMITM;
    }

    public String getMitmDialogHeading() {
        return mitmDialogHeading;
    }

    public String getMitmDialogBody() {
        return mitmDialogBody;
    }

    public String getMitmDialogDisconnect() {
        return mitmDialogDisconnect;
    }

    public String getMitmDialogDismiss() {
        return mitmDialogDismiss;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
