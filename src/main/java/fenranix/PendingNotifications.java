/*
 * Stores pending blocked-traffic notifications as one string set in preferences. Each entry is a
 * key built from a domain and a package name, so the app name plays no part in matching. Every
 * read-modify-write happens under a single lock object. Concurrent add and acknowledge calls on
 * this instance therefore cannot overwrite each other's changes.
 */
package fenranix;

import com.velledex.utilities.logging.MoboLogger;

import app.notify.AppIdentity;
import app.notify.PackageDomain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

public class PendingNotifications implements PendingNotificationStore {
	
	/**
	 * The platform default charset is used for URL encoding, so keys depend on the device's
	 * default encoding.
	 */
	public static final String charset = Charset.defaultCharset().name(); 
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(PendingNotifications.class.getSimpleName());
	
	public final Object lock = new Object();
	public final PreferenceApi settings;
	
	public PendingNotifications(PreferenceApi settings) {
		super();
		this.settings = settings;
	}
	
	@Override
	public void clearPending() {
		synchronized (lock) {
			settings.setStringSet(PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, new HashSet<>());
		}
		logger.warn("Cleared all pending notifications");
	}
	
	@Override
	public void addPendingNotification(AppIdentity notification) {
		// Works on a copy of the stored set. The whole set is written back only when add reports a
		// change, so a duplicate key leaves the stored preferences untouched.
		boolean added = true;
		Set pending = new HashSet();
		
		synchronized (lock) {
			pending.addAll(settings.getStringSet(PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS));
			added = pending.add(notificationKey(notification));
			if (added)
				settings.setStringSet(PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, pending);
		}
		
		logger.warn("addPendingNotification: notification=" + notification.toString() + " added=" + added);
	}
	
	@Override
	public boolean isNotificationPending(AppIdentity notification) {
		boolean isPending = false;
		
		synchronized (lock) {
			isPending = settings.getStringSet(PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS).contains(notificationKey(notification));
		}
		
		logger.warn("isNotificationPending: notification=" + notification + " isPending=" + isPending);
		return isPending;
	}
	
	@Override
	public boolean hasPendingNotifications() {
		boolean havePendingNotifications = false;
		
		synchronized (lock) {
			havePendingNotifications = !settings.getStringSet(PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS).isEmpty();
		}
		
		if (logger.isDebugEnabled())
			logger.debug("havePendingNotifications=" + havePendingNotifications);
		return havePendingNotifications;
	}
	
	/**
	 * Mirrors addPendingNotification. The set is rewritten only when the key was actually present,
	 * so acknowledging an unknown pair is a logged no-op.
	 */
	@Override
	public void acknowledgeNotification(PackageDomain acknowledgement) {
		boolean removed = true;
		Set pending = new HashSet();
		
		synchronized (lock) {
			pending.addAll(settings.getStringSet(PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS));
			removed = pending.remove(acknowledgementKey(acknowledgement));
			if (removed)
				settings.setStringSet(PrefKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, pending);
		}
		
		logger.warn("acknowledgeNotification: acknowledgement=" + acknowledgement.toString() + " removed=" + removed);
	}
	
	/**
	 * Identities that differ only in app name produce the same key and count as the same pending
	 * notification.
	 */
	public final String notificationKey(AppIdentity notification) {
		return acknowledgementKey(new PackageDomain(notification.getPackageName(), notification.getDomain()));
	}
	
	/**
	 * Each part is trimmed, lower-cased and URL-encoded, then joined with "&". For example, domain
	 * " Example.COM " and package "com.App" give "example.com&com.app". Encoding turns any "&"
	 * inside a part into "%26", so the separator stays unambiguous.
	 */
	public final String acknowledgementKey(PackageDomain acknowledgement) {
		String key;
		try {
			key = URLEncoder.encode(acknowledgement.getDomain().trim().toLowerCase(), charset) +
					"&" + URLEncoder.encode(acknowledgement.getPackageName().trim().toLowerCase(), charset);
		} catch (UnsupportedEncodingException ex) {
			logger.warn("Error encoding string " + ex.getMessage());
			key = acknowledgement.getPackageName() + "&" + acknowledgement.getDomain();
		}
		return key;
	}
}
