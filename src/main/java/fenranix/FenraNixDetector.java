package fenranix;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.FenraNixDetectionConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import app.notify.AppIdentity;

import app.headers.Headers2.HeaderName;
import app.headers.HttpResponse;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import app.problemreport.FenraNixListener;
import app.problemreport.NotificationChannels;

import org.slf4j.Logger;

/**
 * This class monitors for blocked traffic and triggers the notification sending logic.
 * 
 * Blocked traffic is detected in two ways:
 * <ul>
 * <li>Via <tt>onException</tt>, <tt>onError</tt> and <tt>onConnectFailed</tt> method calls.
 * If the exception matches the configured blocked traffic patterns, a notification is triggered unless one is already pending for the app and domain.
 * When no notifications are pending at all, the blocked traffic is first confirmed by a test request.</li>
 * <li>Via <tt>onResponse</tt> method calls. If the HTTP response matches the configured blocked traffic patterns,
 * corresponding blocked traffic notification is triggered for this app.</li>
 * </ul>
 * 
 * Before invoking the above methods, the data for the app that triggered the blocked traffic must be provided via <tt>onAppIdentified</tt> method call.
 * The detector must be initialized by calling <tt>initialize</tt> method, and the configuration must have the detection enabled for notifications to be triggered.
 * 
 * Notifications are sent to each of the channels provided by the notification channels.
 *
 */
public class FenraNixDetector implements FenraNixListener {
	
	/**
	 * Per-request state: onAppIdentified and initialize set the fields below, and every detection
	 * method reads them.
	 */
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(FenraNixDetector.class.getSimpleName());
	
	public final NotificationChannels channels;
	public final PendingNotificationStore pendingStore;
	public final NotificationSender sender;
	public final FenraNixTester tester;
	public final UidFilterSpec uidFilter;
	
	public FenraNixDetectionConfig config;
	public boolean active = false;
	public boolean ignoredApp = false;
	public String packageName;
	public String appName;
	public String domain;
	
	public FenraNixDetector(
			NotificationChannels channels,
			PendingNotificationStore pendingStore,
			NotificationSender sender,
			FenraNixTester tester,
			UidFilterSpec uidFilter) {
		super();
		this.channels = channels;
		this.pendingStore = pendingStore;
		this.sender = sender;
		this.tester = tester;
		this.uidFilter = uidFilter;
	}
	
	/**
	 * Check intercepted HTTP response for blocked traffic patterns and send notification if the traffic is blocked.
	 */
	@Override
	public void onResponse(HttpResponse response) {
		// Nothing is inspected until initialize has set config; an ignored app or disabled config
		// skips all checks.
		if (shouldInspect()) {
			if (config.isFenraNixResponse(response)) {
				if (logger.isDebugEnabled())
					logger.debug("Blocked traffic response: " + response.getBody());
				// Responses that match the patterns notify straight away, with no confirming test
				// request.
				sendNotification(response, packageName, appName, domain);
			}
		}
	}
	
	/**
	 * Check the exception for blocked traffic patterns and send notification if the exception is caused by the blocked traffic.
	 */
	@Override
	public void onException(Exception ex) {
		handleBlockedException(ex);
	}
	
	/**
	 * Set the app information that triggered HTTP request.
	 */
	@Override
	public void onAppIdentified(int uid, String packageName, String appName, String domain) {
		// The flag is only ever set here and cleared by initialize, so a non-candidate app stays
		// ignored until the next initialize.
		if (!uidFilter.isCandidate(uid)) {
			if (logger.isDebugEnabled()) 
				logger.debug("Ignored app: " + packageName);
			ignoredApp = true;
		}
		this.packageName = packageName;
		this.appName = appName;
		this.domain = domain;
		// Only the debug log depends on the config; the app fields are stored either way.
		if (config.isEnabled())
			if (logger.isDebugEnabled())
				logger.debug("inspectionEnabled=true packageName=" + packageName + " appName=" + appName + " domain=" + domain + " ignoredApp=" + ignoredApp);
	}
	
	/**
	 * Indicate whether HTTP responses or exceptions generated for this app should be inspected for blocked traffic patterns.
	 */
	@Override
	public boolean shouldInspect() {
		return isInspecting();
	}
	
	@Override
	public void onConnectFailed(ConnectionType connectionType, InetSocketAddress socketAddress, Exception ex) {
		handleBlockedException(ex);
	}
	
	@Override
	public void onError(Exception ex) {
		handleBlockedException(ex);
	}
	
	/**
	 * Set the active flag that is passed to the configuration when matching blocked traffic exceptions.
	 * @param active The active flag.
	 */
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Initialize blocked traffic detector with the given configuration and reset the ignored app flag.
	 * This method <em>must</em> be invoked before the other methods of the detector.
	 * @param config The blocked traffic detection configuration.
	 */
	@Override
	public void initialize(FenraNixDetectionConfig config) {
		this.config = config;
		if (logger.isDebugEnabled())
			logger.debug("initialize: inspectionEnabled=" + config.isEnabled());
		// Clears the ignored flag left by the app seen before.
		ignoredApp = false;
	}
	
	/**
	 * Shared path for exceptions, errors and failed connects; active is passed to the config
	 * matcher, which decides if the exception counts as blocked traffic.
	 */
	public final void handleBlockedException(Exception ex) {
		if (isInspecting()) {
			if (config.isFenraNixException(active, ex)) {
				if (logger.isDebugEnabled())
					logger.debug("Blocked traffic exception: " + ex.toString());
				// When nothing is pending yet, a test request confirms the blocking before the
				// first notification; once one is pending, later matches go straight to
				// sendNotification, which still skips duplicates.
				if (!pendingStore.hasPendingNotifications())
					testThenNotify(packageName, appName, domain);
				else
					sendNotification(null, packageName, appName, domain);
			}
		}
	}
	
	/**
	 * Returns true when the response's Referer host, paired with the current app, already has a
	 * pending notification; a missing, malformed or invalid header counts as not pending.
	 */
	public final boolean isReferrerPending(HttpResponse response) {
		if (response == null || response.getHeaders() == null) return false;
		String value = response.getHeaders().getFirst(HeaderName.REFERER);
		if (value != null)
			try {
				URL referer = new URL(value);
				AppIdentity notification = new AppIdentity(packageName, appName, referer.getHost());
				return pendingStore.isNotificationPending(notification);
			} catch (MalformedURLException ex) {
				//ignore.
			} catch(IllegalArgumentException ex) {
				logger.warn("Invalid notification " + ex.getMessage());
			}	
		return false;
	}
	
	public final void sendNotification(HttpResponse response, String packageName, String appName, String domain) {
		try {
			AppIdentity notification = new AppIdentity(packageName, appName, domain);
			// Marked pending before sending, so a second detection during the sends is skipped.
			if (!pendingStore.isNotificationPending(notification) && !isReferrerPending(response)) {
				pendingStore.addPendingNotification(notification);
				// Each channel gets the same notification; with no channels it is still recorded
				// as pending.
				for (String channel : (Set<String>) channels.getChannels())
					sender.send(channel, notification);
			} else
				logger.warn("Skipping notification, already pending, notification=" + notification.toString());
		} catch (IllegalArgumentException ex) {
			logger.error("Invalid notification: " + ex.getMessage());
		} 
	}
	
	public final boolean isInspecting() {
		return config.isEnabled() && !ignoredApp;
	}
	
	/**
	 * Arguments are final so the callback, which may run on another thread, sends with the values
	 * captured now rather than with fields a later request may change.
	 */
	public final void testThenNotify(final String packageName, final String appName, final String domain) {
		tester.testFenraNix(packageName, appName, domain, config, new SimpleCallbackAPI<Void>() {
			@Override
			public void callback(Void resultToIgnore) {
				sendNotification(null, packageName, appName, domain);
			}
		});
	}
	
}
