/*
 * Configures a setup-wizard permission step. It holds a permission name that must resolve,
 * ignoring case, to a SetupWizardPermissions value, an optional dialog, and whether the step must
 * be completed to proceed. validate checks the name and hands the dialog to its own validate.
 */
package com.velledex.common.config;

import com.velledex.common.config.utils.SimpleDialogConfig;

public class SetupStepPermissionsConfig implements MoboConfigBase {

    public enum SetupWizardPermissions {
        MSISDN, NOTIFICATIONS,
    }

    private SimpleDialogConfig dialogConfig;
    private String permission;

    /**
     * The setter takes a Boolean but stores a primitive, so passing null throws
     * NullPointerException on unboxing.
     */
    private boolean requiredToProceed = true;

    public SimpleDialogConfig getDialogConfig() {
        return dialogConfig;
    }
    public String getPermission() {
        return permission;
    }
    /**
     * Like validate, this upper-cases the value first, so a permission that passes
     * validate resolves here.
     */
    public SetupWizardPermissions getPermissionAsSetupWizardPermission() {
        return SetupWizardPermissions.valueOf(permission.toUpperCase());
    }
    public Boolean isRequiredToProceed() {
        return requiredToProceed;
    }
    public void setDialogConfig(SimpleDialogConfig dialogConfig) {
        this.dialogConfig = dialogConfig;
    }
    public void setPermission(String permission) {
        this.permission = permission;
    }
    public void setRequiredToProceed(Boolean requiredToProceed) {
        this.requiredToProceed = requiredToProceed;
    }
    @Override
    public String toString() {
        return "SetupStepPermissionsConfig{" +
                "permission='" + permission + '\'' +
                ", requiredToProceed=" + requiredToProceed +
                ", dialogConfig=" + dialogConfig +
                '}';
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (this.permission == null) {
            throw new IllegalArgumentException("Missing permission");
        }
        // valueOf throws IllegalArgumentException for unknown names, and the exception is rethrown
        // with the raw value. For example, camera reports Invalid Permission: camera, while msisdn
        // passes as MSISDN.
        try {
            SetupWizardPermissions.valueOf(permission.toUpperCase());
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid Permission: " + permission);
        }
        if (this.dialogConfig != null) {
            this.dialogConfig.validate();
        }
    }
}
