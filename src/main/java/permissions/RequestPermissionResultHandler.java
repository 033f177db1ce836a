package permissions;

/**
 * Told the user's answer for one permission of a request (PermissionRequestActivity looks the
 * handler up by the permission's name).
 */
public interface RequestPermissionResultHandler {

    String getPermission();

    /** @param result PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED */
    void onPermissionResult(int requestCode, String permission, int result);
}
