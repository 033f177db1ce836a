package com.velledex.common.config;

/**
 * Text shown when requesting a single permission. validate() requires the permission, a title and
 * at least one of the two messages.
 */
public class PermissionRequestDialogConfig implements MoboConfigBase {

    private static final long serialVersionUID = -1626312582338954645L;

    private String permission;

    /**
     * Used when the user has chosen not to be asked again. Either this or the rationale may be
     * left null, but not both.
     */
    private String permissionRequestDialogNeverAsk;

    private String permissionRequestDialogRationale;

    private String permissionRequestDialogTitle;

    public PermissionRequestDialogConfig() {
    }

    public String getPermission() {
        return permission;
    }

    /**
     * the dialog message to show, if permission has 'never ask' selected
     *
     * @return the message to show, if present
     */
    public String getPermissionRequestDialogNeverAsk() {
        return permissionRequestDialogNeverAsk;
    }

    /**
     * the dialog message to show, when to show the permission requesting dialog or permission is denied
     */
    public String getPermissionRequestDialogRationale() {
        return permissionRequestDialogRationale;
    }

    /**
     * the dialog title to show, when to show the permission requesting dialog
     */
    public String getPermissionRequestDialogTitle() {
        return permissionRequestDialogTitle;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * the dialog message to show, if permission has 'never ask' selected
     *
     * @param permissionRequestDialogNeverAsk the message to show, if present
     */
    public void setPermissionRequestDialogNeverAsk(String permissionRequestDialogNeverAsk) {
        this.permissionRequestDialogNeverAsk = permissionRequestDialogNeverAsk;
    }

    public void setPermissionRequestDialogRationale(String permissionRequestDialogRationale) {
        this.permissionRequestDialogRationale = permissionRequestDialogRationale;
    }

    public void setPermissionRequestDialogTitle(String permissionRequestDialogTitle) {
        this.permissionRequestDialogTitle = permissionRequestDialogTitle;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Empty strings pass these checks; only null is rejected.
        if (permission == null) {
            throw new IllegalArgumentException("Missing permission");
        }
        if (permissionRequestDialogTitle == null) {
            throw new IllegalArgumentException("Missing permission request dialog title");
        }
        // Both messages may be set; only having neither fails.
        if (permissionRequestDialogRationale == null && permissionRequestDialogNeverAsk == null) {
            throw new IllegalArgumentException("Must have either the dialog rationale text or the never ask text");
        }
    }
}
