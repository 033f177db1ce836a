package fenranix;

import app.notify.AppIdentity;
import app.notify.PackageDomain;

/**
 * Tracks notifications already sent so each package and domain pair is notified at most once until
 * acknowledged.
 */
public interface PendingNotificationStore {
	
	/**
	 * Clear pending notifications.
	 */
	void clearPending();
	
	/**
	 * @param notification App identity for the notification that is sent.
	 */
	void addPendingNotification(AppIdentity notification);
	
	/**
	 * Determine if there is an already sent notification for the app.
	 * The definition of the &ldquo;equality&rdquo; between pending notification and the one sent is based on package name and domain.
	 * @param notification App identity for which to check for a pending notification.
	 * @return {@code true} if there is a pending notification for the given app, {@code false} otherwise.
	 */
	boolean isNotificationPending(AppIdentity notification);
	
	/**
	 * Determine the existence of any pending notifications.
	 * @return {@code true} if there is at least one pending notification, {@code false} otherwise.
	 */
	boolean hasPendingNotifications();
	
	/**
	 * Mark notification as acknowledged by removing it from the pending notifications,
	 * so that the next blocked traffic attempt may trigger a new notification.
	 * The definition of the &ldquo;equality&rdquo; between pending notification and the one sent is based on package name and domain.
	 * @param acknowledgement Package name and domain for which to acknowledge the notification.
	 */
	void acknowledgeNotification(PackageDomain acknowledgement);
	
}
