package controller;

/**
 * Tells the apps registered for the app's event notifications that the app needs a permission it
 * does not have (e.g. location, to name the Wi-Fi network), so they can prompt the user.
 */
public interface PermissionNeededNotifier {

    /** Sends the notice for the permission (an android.Manifest.permission name); false when nobody listens. */
    boolean notifyPermissionNeeded(String permission);
}
