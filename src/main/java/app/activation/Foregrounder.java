/*
 * Puts a Service into and out of the foreground with one ongoing notification shared by every
 * instance. The static state (builder, cached text, status and preference objects) is guarded by
 * the Foregrounder.class lock, and init must build it through getOrCreateNotification before any
 * foreground start or text refresh. The entry points start, handleStartCommand, onStartCommand and
 * onHandleIntent all end in startForegroundIfNeeded, which sets the per-instance isForeground
 * flag. stop and onServiceDestroy end in disableForeground, which clears the flag and may relaunch
 * the service through stopIfNotNeeded. Text changes go through refreshText, which reposts only
 * when the text differs.
 */
package app.activation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.logger.MelvinorLogger;
import com.velledex.util.ConnectivityPoller;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.logging.MoboLogger;

import app.cache2.ConnectionMonitor;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.notification.StatusManager;
import app.problemreport.ProblemReporter;


import java.util.Objects;
import java.util.logging.Level;

import client.ClientContext;

public class Foregrounder {
   public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(Foregrounder.class.getSimpleName());

   /**
    * Shared by every instance. getOrCreateNotification builds it once and refreshText changes it,
    * so it is read and written under the Foregrounder.class lock. It stays null until init runs,
    * and the foreground and refresh paths dereference it.
    */
   public static NotificationCompat.Builder notificationBuilder;
   public static int notificationId;
   public static PreferenceApi netState;
   public static StatusManager ntrsState;
   /**
    * Last text applied to the builder. It starts as null, so the first refreshText always posts.
    */
   public static String notificationText;
   public final Service service;
   /**
    * Volatile so that writes in startForegroundIfNeeded and disableForeground are seen by readers
    * on other threads.
    */
   public volatile boolean isForeground = false;

   public Foregrounder(Service service) {
      this.service = service;
   }

   /***
    * Starts the VPN service when the cache service is not enabled and the foreground
    * should be kept.
    */
   public static void stopIfNotNeeded(Context context, ClientContext clientContext, CacheService2 cacheService, ConnectionMonitor connectionMonitor) {
      // disableForeground runs this after dropping the foreground. When the cache service is off
      // and shouldKeepForeground is true, it sends a new start intent carrying the extra, so
      // startForegroundIfNeeded takes the service foreground again.
      if (!cacheService.isEnabled() && shouldKeepForeground(connectionMonitor)) {
         logger.warn("SVC: keepVpnServiceForeground=true but VPN svc not f/g, starting");
         ServiceLauncher.start(context, new Intent(context, clientContext.getServiceClass()).putExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", true), null, clientContext, null);
      }
   }

   /**
    * Builds the foreground notification once the component is up (CacheInitializer.initComponent),
    * so services can go foreground with it.
    */
   public static void init(Context context, ClientContext clientContext, PreferenceApi prefs, UiHelper uiHelper, StatusManager statusManager) {
      getOrCreateNotification(context, UiHelper.NotificationType.CACHE_SERVICE.getId(), prefs, uiHelper, statusManager);
   }

   public static boolean isNotificationShown(Context context) {
      return AppNotifications.isShown(context, UiHelper.NotificationType.CACHE_SERVICE.getId());
   }

   public static boolean shouldKeepForeground(ConnectionMonitor connectionMonitor) {
      // For example, a registered poller on an unmetered connection gives false, while an
      // unregistered poller gives true whatever the metering.
      boolean notRegistered = !ConnectivityPoller.isRegistered();
      return notRegistered || connectionMonitor.isMetered();
   }

   public static void refreshText(Context context, StatusManager ntrsState, String msg) {
      logger.debug("FGN: reason={}", msg);
      // The text is computed before the lock is taken, and only the compare-and-post runs under
      // it. The ntrsState argument is used here but is not stored in the static field.
      String newText = ForegroundNotifications.getContentText(context, ntrsState);
      synchronized (Foregrounder.class) {
         // Objects.equals accepts a null cached text. An unchanged text skips both the builder
         // update and the repost.
         if (!Objects.equals(newText, notificationText)) {
            notificationText = newText;
            notificationBuilder.setContentText(newText);
            // Called while holding the class lock, which postUpdatedNotification checks.
            postUpdatedNotification(context);
         }
      }
   }

   public static synchronized Notification getOrCreateNotification(Context context, int notificationId, PreferenceApi netState, UiHelper vpnSettings, StatusManager ntrsState) {
      // side-effect
      Foregrounder.ntrsState = ntrsState;
      Foregrounder.netState = netState;
      // The builder is created only once. Later calls ignore their notificationId and only build a
      // fresh Notification from the shared builder.
      if (notificationBuilder == null) {
         notificationBuilder = ForegroundNotifications.createBuilder(context, notificationId, netState, vpnSettings, ntrsState);
         // Ongoing keeps the user from swiping it away, and only-alert-once keeps text updates
         // from alerting again.
         notificationBuilder.setOngoing(true);
         notificationBuilder.setOnlyAlertOnce(true);
         Foregrounder.notificationId = notificationId;
      }
      return notificationBuilder.build();
   }

   public static void postUpdatedNotification(Context context) {
      // Precondition: the caller holds Foregrounder.class, so the builder cannot change in the
      // middle of a build.
      Preconditions2.checkState(Thread.holdsLock(Foregrounder.class));

      // Reposting only while the notification is shown keeps a cancelled one from coming back. It
      // posts under the CACHE_SERVICE id, not the stored notificationId.
      if (isNotificationShown(context)) {
         logger.warn("FGN: updating text={}", notificationText);
         ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
               .notify(UiHelper.NotificationType.CACHE_SERVICE.getId(), notificationBuilder.build());
      }
   }

   public final void clearNotification() {
      // The depth-6 caller trace is computed only when tracing is enabled.
      logger.warn("FGN: attempt to clear notification {}", Preconditions2.isTraceEnabled() ? Preconditions2.getCallerTrace(6) : "");
      ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(UiHelper.NotificationType.CACHE_SERVICE.getId());
   }

   public final boolean startForegroundIfNeeded(Intent intent, NetworkTrafficRedirectingState ntrs) {
      try {
         // A null intent never carries the extra, so callers that pass null go foreground only
         // while a problem report is active.
         if (hasStartExtra(intent) || ProblemReporter.isActive()) {
            // On Q and later the builder is used as it is, while earlier versions refresh the text
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               // 1024: foreground service type flag
               Notification notification;
               // The build runs under the class lock because refreshText may be changing the
               // shared builder.
               synchronized (Foregrounder.class) {
                  notification = notificationBuilder.build();
               }
               ServiceCompat.startForeground(service, UiHelper.NotificationType.CACHE_SERVICE.getId(), notification, 1024);
            } else {
               refreshText(service, ntrsState, "start f/g");
               Notification notification;
               synchronized (Foregrounder.class) {
                  notification = notificationBuilder.build();
               }
               service.startForeground(UiHelper.NotificationType.CACHE_SERVICE.getId(), notification);
            }
            // Set only after startForeground returns, so an exception leaves the previous value in
            // place.
            isForeground = true;
            logger.warn("FGN: startForeground: {}", service.getClass());
         }
      } catch (RuntimeException e) {
         // Failures, such as the platform refusing a foreground start, are logged at SEVERE only
         // when ntrs is given and a VPN is active, and at FINE otherwise.
         boolean ntrsAndVpnActive = ntrs != null;
         ntrsAndVpnActive = ntrsAndVpnActive && VpnDetector.isVpnActive(service.getApplicationContext(), netState);
         Level level = ntrsAndVpnActive ? Level.SEVERE : Level.FINE;
         logger.log(level, "FGN: Unable to foreground: service={} {}", service.getClass(), e.getMessage());
      }
      // Returns the current flag, so a service that is already foreground gets true even when this
      // call did nothing.
      return isForeground;
   }

   public void disableForeground(Context ctx, ClientContext ctxC, CacheService2 cacheService, ConnectionMonitor connectionMonitor) {
      // A second call finds the flag cleared and does nothing.
      if (isForeground) {
         logger.warn("FGN: disabling foreground {}", Preconditions2.isTraceEnabled() ? Preconditions2.getCallerTrace(6) : "");
         // stopForeground(true) removes the notification tied to the service, and
         // clearNotification then cancels it by id as well.
         service.stopForeground(true);
         clearNotification();
         // Cleared before stopIfNotNeeded, which may start the service into the foreground again.
         isForeground = false;
         stopIfNotNeeded(ctx, ctxC, cacheService, connectionMonitor);
      }
   }

   /**
    * @return {@code true} while the service holds foreground status. See
    * {@link #disableForeground} to relinquish it.
    */
   public boolean isForeground() {
      return isForeground;
   }

   /**
    * Returns {@code true} when the start-foreground extra is set in {@code intent}.
    *
    * @param intent an intent to parse for the start-foreground signal
    * @return {@code true} the start-foreground signal is included in the intent
    */
   public boolean hasStartExtra(Intent intent) {
      // A null intent counts as having no extra.
      final boolean hasIt = intent != null ? intent.getBooleanExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", false) : false;
      if (hasIt) logger.warn("FGN: Received intent extra {}", "com.melvinor.sprint.securewifi.START_FOREGROUND");
      return hasIt;
   }

   /** The service was created: it goes foreground at once if a problem report is running. */
   public boolean start() {
      return startForegroundNow();
   }

   /** The service stops: it leaves the foreground (AndroidCasHeartbeatService.onDestroy). */
   public void stop(Context ctx, ClientContext ctxC, CacheService2 cacheService, ConnectionMonitor connectionMonitor) {
      onServiceDestroy(ctx, ctxC, cacheService, connectionMonitor);
   }

   public boolean handleStartCommand(Intent intent, NetworkTrafficRedirectingState ntrs) {
      return onStartCommand(intent, ntrs);
   }

   /** Refreshes the foreground notification's text after a change of the status (SettingsActivity). */
   public static void updateStatus(Context context, StatusManager ntrsState, String msg) {
      refreshText(context, ntrsState, msg);
   }

   public boolean startForegroundNow() {
      // With a null intent and ntrs, the result depends only on ProblemReporter.isActive, and any
      // failure is logged at FINE.
      return startForegroundIfNeeded(null, null);
   }

   public void onServiceDestroy(Context ctx, ClientContext ctxC, CacheService2 cacheService, ConnectionMonitor connectionMonitor) {
      logger.warn("FGN: onDestroy {} {}", service, Preconditions2.isTraceEnabled() ? Preconditions2.getCallerTrace(6) : "");
      disableForeground(ctx, ctxC, cacheService, connectionMonitor);
   }

   /**
    * @return {@code true} when the service is in the foreground after this call.
    */
   public boolean onHandleIntent(Intent intent, NetworkTrafficRedirectingState ntrs) {
      logger.warn("FGN: onHandleIntent intent={} ntrs={}", intent, ntrs);
      return startForegroundIfNeeded(intent, ntrs);
   }

   /**
    * @return {@code true} when the service is in the foreground after this call.
    */
   public boolean onStartCommand(Intent intent, NetworkTrafficRedirectingState ntrs) {
      logger.warn("FGN: onStartCommand intent={} ntrs={}", intent, ntrs);
      return startForegroundIfNeeded(intent, ntrs);
   }

   /**
    * Refreshes the notification text when this instance is in the foreground.
    */
   public void refreshIfForeground(Context context, StatusManager ntrsState, String msg) {
      if (isForeground) {
         refreshText(context, ntrsState, msg);
      }
   }
}
