/*
 * Checked exception that names the missing permission, which getMissingPermission returns; the
 * message is optional and kept apart from it.
 */
package com.velledex.utilities.exceptions;

@SuppressWarnings("serial")
public class MissingPermissionException extends Exception {
    private final String permission;

    public MissingPermissionException(String message, String perm) {
        super(message);
        permission = perm;
    }

    public String getMissingPermission() {
        return permission;
    }

    public MissingPermissionException(String perm) {
        permission = perm;
    }

}
