package com.velledex.common.config;

/**
 * Title and text of the prompt asking for usage access; "${APP_NAME}" in the text is replaced by
 * the app's label.
 */
public class DataUsagePermissionPromptConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private String dialogTitle = "Usage access";
    private String dialogText = "${APP_NAME} needs usage access to show the data used by each app.";

    public String getDialogTitle() {
        return dialogTitle;
    }

    public String getDialogText() {
        return dialogText;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (dialogText == null) {
            throw new IllegalArgumentException("usagePermissionPromptConfig.dialogText must be set");
        }
    }
}
