/*
 * Tracks the active network and forwards changes to the service manager as a REFRESH_NETWORKINFO
 * command. initialize registers one shared receiver for heartbeat, network-change and legacy
 * connectivity broadcasts, registers a PendingIntent network callback and arms a heartbeat alarm.
 * Each onReceive compares the active type and Wi-Fi SSID with static last-seen values and passes
 * the result to a spin detector. Fast repeated changes unregister the callback; otherwise it is
 * re-registered. VPN changes and a captive-portal check follow. Most state is static, so
 * setUpDependencies must run before code reads sharedSettings or connectivityManager.
 */
package com.velledex.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.widget.Toast;

import app.activation.AppNotifications;
import app.activation.Foregrounder;
import app.activation.NetworkUtils2;
import app.accounts.VpnManager;
import app.cache2.ConnectionMonitor;
import app.cache3.CacheSettings;
import app.core.OtherVpnActiveEvent;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.SettingsReader;
import app.core.SpinDetector;
import app.problemreport.PlatformRestrictions;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.logger.LogLevel;
import com.velledex.logger.MelvinorLogger;
import com.velledex.manager.EventBus;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import broadcast.BroadcastHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import javax.inject.Inject;

import client.ClientContext;

/**
 * Listens for network changes and forwards them to ServiceManager.
 */
public class ConnectivityPoller extends BroadcastReceiver {
	public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(ConnectivityPoller.class.getSimpleName());
	public static final String HEARTBEAT_ACTION = ConnectivityPoller.class.getName() + ".HEARTBEAT";
	public static final String NETWORK_CHANGE_ACTION = ConnectivityPoller.class.getName() + ".NETWORK_CHANGE";
	public static final String PATHMGR_ACTION = ConnectivityPoller.class.getName() + ".PATHMGR";
	public static final String EXTRA_SOURCE = ConnectivityPoller.class.getName() + ".EXTRA_SOURCE";
	/**
	 * Set once by setUpDependencies; registerNetworkRequest and unregisterCallbacks use it
	 * directly and rely on that having happened.
	 */
	public static ConnectivityManager connectivityManager;
	public static SettingsReader sharedSettings;
	public static ConnectivityPoller instance;
	/**
	 * Null until initialize runs. isRegistered throws in that state, and scheduleAlarm unboxes it,
	 * so neither may run before initialize.
	 */
	public static Boolean registered;
	public static String currentSsid;
	/**
	 * -1 means no active network. onReceive writes it, and checkCaptivePortal reads it to decide
	 * whether to probe Wi-Fi.
	 */
	public static volatile int lastNetworkType = -1;
	public static SpinDetector spinDetector;
	/**
	 * onReceive passes this to registerCallbacks. While it is false, a connected cellular network
	 * stops registration whenever Wi-Fi or Ethernet is the active network.
	 */
	public static boolean forceMobile = false;
	public static AlarmManager alarmManager;
	/**
	 * Set when our own VPN is seen connected and cleared on every other VPN change.
	 * handleVpnChange reads it to decide whether a VPN disconnect belongs to our VPN or to another
	 * one.
	 */
	public static boolean moboVpnConnected = false;

	@Inject
	public SettingsReader settings;

	@Inject
	public ClientContext serviceClass;

	/**
	 * setSsid writes the SSID here, and onReceive reads it back to detect a switch between Wi-Fi
	 * networks while the type stays the same.
	 */
	@Inject
	public CacheSettings ssidSource;

	@Inject
	public CacheService2 serviceManager;

	@Inject
	public PlatformRestrictions captivePortalNotifier;

	@Inject
	public VpnManager helper;

	@Inject
	public EventBus eventBus;

	@Inject
	public FeatureManager portalState;

	@Inject
	public ConnectionMonitor store;

	/**
	 * Uses request code 0 with FLAG_CANCEL_CURRENT, so an existing matching PendingIntent is
	 * cancelled and replaced. Extras are not part of PendingIntent matching, so the source extra
	 * from the latest call wins.
	 */
	public static PendingIntent createPendingIntent(Context context, String action, String source) {
		return BroadcastHelper.getBroadcast(context.getApplicationContext(), 0,
						createIntent(context, action, source), PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Throws until initialize has stored the result of the first callback registration.
	 */
	public static boolean isRegistered() {
		if (registered == null) {
			throw new IllegalStateException("Not initialized");
		}
		return registered.booleanValue();
	}

	/**
	 * Builds an explicit intent aimed at this receiver class. A null action leaves the intent
	 * without one, and onReceive then logs it as ".UNKNOWN".
	 */
	public static Intent createIntent(Context context, String action, String source) {
		Intent intent = new Intent(context, ConnectivityPoller.class)
			.setPackage(context.getPackageName())
			.putExtra(EXTRA_SOURCE, source);
		if (action != null) intent.setAction(action);
		return intent;
	}

	/**
	 * The NetworkInfo is null when no network is active and is sent as the "networkInfo"
	 * parcelable of the command.
	 */
	public static void notifyNetworkChange(Context context, NetworkInfo info) {
		logger.warn("onNetworkChange: sending REFRESH_NETWORKINFO {}", info);
		ServiceManager.sendCommandWithParcelable(context,
		516,
		"networkInfo", info);
	}

	/**
	 * Synchronized and idempotent. The first call creates and registers the shared instance; later
	 * calls only return the stored flag. The result is true when network callbacks could be
	 * registered.
	 */
	public static synchronized boolean initialize(Context context) {
		boolean enabled;
		if (instance == null) {
			instance = new ConnectivityPoller();
			IntentFilter filter = new IntentFilter();
			filter.addAction(HEARTBEAT_ACTION);
			filter.addAction(NETWORK_CHANGE_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			BroadcastHelper.registerReceiver(context.getApplicationContext(),
				instance, filter, true);
			// registerCallbacks runs setUpDependencies, which fills sharedSettings. This call must
			// therefore stay before scheduleAlarm, which reads sharedSettings.
			registered = Boolean.valueOf(instance.registerCallbacks(context,
				"scheduleMe", true));
			scheduleAlarm(context, true, "scheduleMe");
			logger.warn("ConnJob: initialized");
			enabled = (boolean) registered;
		} else {
			logger.info("ConnJob: already initialized");
			enabled = (boolean) registered;
		}
		return enabled;
	}

	/**
	 * When callbacks are registered and the configured interval is zero or less, no alarm is set.
	 * Otherwise one RTC_WAKEUP alarm fires HEARTBEAT_ACTION after a fixed 60000 ms; a call at time
	 * T fires at T+60000. Each heartbeat calls this again, which keeps the chain going.
	 */
	public static void scheduleAlarm(Context context, boolean force, String source) {
		if (registered && (sharedSettings.getInt(PrefKey.CONNPOLLER_ALARM_INTERVAL)) <= 0) {
			return;
		}
		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}
		long base = System.currentTimeMillis();
		long pollInterval = 60000L;
		PendingIntent pendingIntent = createPendingIntent(context, HEARTBEAT_ACTION, source);
		alarmManager.set(AlarmManager.RTC_WAKEUP, base + pollInterval, pendingIntent);
	}

	/**
	 * Keeps the static copy and the injected ssidSource of the shared instance in step. The
	 * instance copy is skipped until the instance and its injection exist.
	 */
	public static void setSsid(String ssid) {
		currentSsid = ssid;
		if (instance != null && instance.ssidSource != null) {
			instance.ssidSource.setName(ssid);
		}
	}

	/**
	 * Captive detected requires web authentication before using it
	 */
	public final boolean checkCaptivePortal(Context context) {
		// Only probes while the last known active network is mobile. A missing Wi-Fi interface
		// raises NotFoundException, which is logged and leaves the result false.
		boolean captive = false;
		if (lastNetworkType == ConnectivityManager.TYPE_MOBILE) {
			try {
				NetworkInfo wifi = NetworkUtils2.getNetworkInfo(context, ConnectivityManager.TYPE_WIFI, true);
				NetworkUtils2.logNetworkEvent(LogLevel.WARN, "mobile active, wifi captive?", context, wifi);
				// This ordinal range of NetworkInfo.DetailedState covers CONNECTING,
				// AUTHENTICATING, OBTAINING_IPADDR and CONNECTED. Wi-Fi that is coming up or is up
				// while mobile stays active triggers the captive-portal check.
				if (wifi.getDetailedState().ordinal() >= NetworkInfo.DetailedState.CONNECTING.ordinal() &&
					wifi.getDetailedState().ordinal() <= NetworkInfo.DetailedState.CONNECTED.ordinal()) {
					CaptivePortalCheckTaskService.startCheck(context, captivePortalNotifier, serviceClass, "ConnJob",
									portalState, sharedSettings);
					captive = true;
				}
			} catch (NotFoundException e) {
				logger.info("No wifi");
			}
		}
		return captive;
	}

	/* Factor out the actions to register this receiver */
	public final synchronized void setUpDependencies(Context context)
					throws NotFoundException {
		((CacheComponent) ComponentProvider.INSTANCE.forContext(context.getApplicationContext()).getComponent()).registerReceiver(this);
		// The first call copies the injected settings into the static field. Later calls keep that
		// first value even if another instance was injected.
		if (sharedSettings == null) {
      logger.warn("ConnJob: initializing...");
      sharedSettings = settings;
    }
		if (connectivityManager == null) {
			connectivityManager = (ConnectivityManager) context
							.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Throwing here makes registerCallbacks return false. onReceive only logs the failure
			// and continues.
			if (connectivityManager == null) throw new NotFoundException(
							"Unable to get CONNECTIVITY_SERVICE");
		}
		if (spinDetector == null) {
			// The detector is created once and shared by every instance, so spin counts persist
			// across broadcasts.
			spinDetector = new SpinDetector("ConnJob", 40L, 5000L, 2000L);
		}
	}

	/**
	 * Handle VPN up/down
	 * @return true to send REFRESH_NETWORKINFO
	 */
	public final boolean handleVpnChange(Context context, final NetworkInfo changedNetwork) {
		// Returns true only when a VPN disconnects while our VPN is not marked connected;
		// onReceive then treats this as a network change. A null or non-VPN network returns false
		// at once.
		boolean handled = false;
		if (changedNetwork == null || changedNetwork.getType() != ConnectivityManager.TYPE_VPN) {
			return false;
		}
		boolean isOurVpn;
		try {
			// Failing to find the network or its link properties counts as "not our VPN".
			final Network network = NetworkUtils2.findNetwork(context, changedNetwork.getType(), false);
			isOurVpn = VpnDetector.isOwnVpn(context, network, sharedSettings);
		} catch (NotFoundException e) {
			logger.error("Unable to get LinkProperties for other VPN {}", changedNetwork);
			isOurVpn = false;
		}
		logger.debug("VPN change: isOurVpn={} moboVpnConnected={} changednetwork={}",
						isOurVpn, moboVpnConnected, changedNetwork);

		// Our VPN coming up clears any "other VPN active" state by posting an inactive event.
		if (isOurVpn && changedNetwork.getState() == NetworkInfo.State.CONNECTED) {
			logger.debug("Vpn Change: Mobo connected");
			moboVpnConnected = true;
			OtherVpnActiveEvent event = new OtherVpnActiveEvent(false, null);
			eventBus.postIfChanged(event);
		} else {
			// This branch covers another VPN connecting and any VPN disconnecting. States other
			// than CONNECTED and DISCONNECTED only reset the flag.
			if (changedNetwork.getState() == NetworkInfo.State.CONNECTED) {
				String vpn = null;
				try {
					final Network activeNetwork = VpnDetector.getActiveNetwork(context);
					if (activeNetwork != null) {
						// In debug builds this asserts that the active network is not our own VPN.
						// The description of the active network is preferred over the changed
						// network's string.
						Preconditions2.check(!Preconditions2.isDebug()
										|| !VpnDetector.isOwnVpn(context, activeNetwork, sharedSettings));
						vpn = NetworkUtils2.describeNetwork(context, activeNetwork).toString();
					}
				} catch (NotFoundException e) {
					/* fall back to the changed network's description */
				}
				logger.warn("Vpn Change: other vpn connected {}", vpn != null ? vpn : changedNetwork);
				OtherVpnActiveEvent event = new OtherVpnActiveEvent(true, vpn != null ? vpn : changedNetwork.toString());
				eventBus.postIfChanged(event);
			} else if (changedNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
				// A disconnect while our VPN was marked connected is taken to be ours, and no
				// event is posted.
				if (moboVpnConnected) {
					logger.debug("Vpn Change: Mobo disconnected");
				} else {
					logger.debug("Vpn Change: other vpn disconnected");
					OtherVpnActiveEvent event = new OtherVpnActiveEvent(false, null);
					eventBus.postIfChanged(event);
					PrefKey key = PrefKey.VPN_REVOKED_TIMESTAMP;
					// A positive revoked timestamp is reset to -1 once another VPN has gone away.
					if (sharedSettings.getLong(key) > 0) {
						logger.warn("Clearing VPN_REVOKED");
						sharedSettings.setLong(key, -1);
					}
					handled = true;
				}
			}
			// Cleared on every path except our VPN connecting. After one disconnect, the next VPN
			// change is therefore judged against "not ours".
			moboVpnConnected = false;
		}
		return handled;
	}

	/**
	 * Register for notifications to network changes.  Notification happens after a successful
	 * network connection and validation.
	 * @return true if at least one network to monitor was available to register
	 */
	public boolean registerCallbacks(Context context, String reason, boolean forceMobile) {
		try {
      setUpDependencies(context);
    } catch (NotFoundException e) {
			logger.error("Unable to register for connectivity change: " + e.getMessage());
			return false;
		}
		// Watches only transports that are not active. With no active network, it watches mobile
		// and Wi-Fi. With mobile active, it watches Wi-Fi. With Wi-Fi or Ethernet active and
		// cellular connected, and forceMobile false, nothing is added, so the method returns
		// false.
		NetworkInfo active = NetworkUtils2.getActiveNetworkInfo(context);
		Set<Integer> registerFor = new HashSet<Integer>();

		Set<String> activeTypes = new HashSet<String>();
		if (active == null) {
			registerFor.add(ConnectivityManager.TYPE_MOBILE);
			registerFor.add(ConnectivityManager.TYPE_WIFI);
		} else {
			activeTypes.add(active.getTypeName());
			switch(active.getType()) {
					case ConnectivityManager.TYPE_ETHERNET:
					case ConnectivityManager.TYPE_WIFI:
							if (NetworkUtils2.isTypeConnected(context, ConnectivityManager.TYPE_MOBILE) && !forceMobile) {
									activeTypes.add("MOBILE");
									logger.log(sharedSettings.isVerbose() ? Level.WARNING :  Level.INFO, "ConnJob: cell enabled while wifi active, can't register");
							} else {
									registerFor.add(ConnectivityManager.TYPE_MOBILE);
							}
							break;
					case ConnectivityManager.TYPE_MOBILE:
							registerFor.add(ConnectivityManager.TYPE_WIFI);
							break;
					default:
						logger.warn("ConnJob no network, registering ALL");
						registerFor.add(ConnectivityManager.TYPE_MOBILE);
						registerFor.add(ConnectivityManager.TYPE_WIFI);
			}
		}
		if (registerFor.isEmpty()) {
			logger.log(sharedSettings.isVerbose() ? Level.WARNING : Level.INFO,
							"ConnJob: no networks to register, active={}", activeTypes.toString());
			return false;
		}

		NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
		// All chosen transports go into one request, and any one of them satisfies it. Each
		// requires internet and validated capabilities, plus foreground on Android P and later. As
		// a result, callbacks fire only after a network is validated.
		for (Integer networkType : registerFor) {
			networkRequestBuilder.addTransportType(networkType).
				addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).
				addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          networkRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
      }
		}
		logger.warn("ConnJob register for: {} active={} forcemobile={}", registerFor,
						active != null ? active.getType() : -1, forceMobile);
		// The callback PendingIntent carries NETWORK_CHANGE_ACTION and the reason as its source.
		// When it fires, onReceive reads the Network extra from it.
		PendingIntent pendingIntent = createPendingIntent(context, NETWORK_CHANGE_ACTION, reason);
		registerNetworkRequest(networkRequestBuilder.build(), pendingIntent);
		return true;
	}

	/**
	 * Unregisters the same PendingIntent first so it is not registered twice. A failed unregister
	 * is logged and registration still goes ahead. Any failure to register is logged and not
	 * thrown.
	 */
	public final void registerNetworkRequest(NetworkRequest request, PendingIntent pendingIntent) {
		try {
			try {
				connectivityManager.unregisterNetworkCallback(pendingIntent);
			} catch (Exception e) {
				logger.error("ConnJob unregister failed: "+e.getClass().getSimpleName()+
								" reason: "+e.getMessage(), e);
			}
			connectivityManager.registerNetworkCallback(request, pendingIntent);
		} catch (Exception e) {
			logger.error("ConnJob register failed: "+e.getClass().getSimpleName()+
							" reason: "+e.getMessage(), e);
		}
	}

	/**
	 * Rebuilds a PendingIntent that matches the registered one by action and uses it to remove the
	 * callback. Errors are only logged.
	 */
	public void unregisterCallbacks(Context context, String action, String reason) {
		try {
			connectivityManager.unregisterNetworkCallback(
				createPendingIntent(context, action, reason));
		} catch (Exception e) {
			logger.error("ConnJob: unexpected error", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.debug("ConnJob: onReceive {}", intent);
		try {
			// A failure here is logged but processing continues. Later steps then depend on
			// whatever static state earlier calls left behind.
			setUpDependencies(context);
		} catch (NotFoundException e) {
			logger.error("Unable to get Connectivity Manager: " + e.getMessage());
		}
		boolean networkChanged = false;
		String action = intent.getAction();
		String source = intent.getStringExtra(EXTRA_SOURCE);
		NetworkInfo changedNetwork = null;
		if (action == null) {
			action = ".UNKNOWN";
			logger.warn("ConnJob no action: " + action);
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// The legacy connectivity broadcast carries a NetworkInfo directly, and that object is
			// used for the VPN check.
			changedNetwork = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		} else if (action.equals(HEARTBEAT_ACTION)) {
			// Each heartbeat arms the next alarm before the network state is compared.
			scheduleAlarm(context, false, "onReceive");
		} else if (action.equals(NETWORK_CHANGE_ACTION)) {
			// The network callback delivers a Network, which is mapped to its NetworkInfo. It
			// stays null when either the network or the manager is missing.
			final Network network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
			changedNetwork = network != null && connectivityManager != null
				? connectivityManager.getNetworkInfo(network) : null;
		} else {
			/* use last token of action */
      int i = action.lastIndexOf('.');
			// Actions with no '.' or a trailing '.' get a ".?" prefix so the log can take the text
			// after the last '.'. For example, "foo" becomes ".?foo" and is logged as type "?foo".
			if (i < 0 || i >= action.length() - 1) {
				logger.warn("ConnJob unexpected action: " + action);
				action = ".?" + action;
			}
		}
		// The previous type and SSID are kept here only for the diagnostic log, because the steps
		// below may overwrite them.
		int lastConnectedType = lastNetworkType;
		String lastSsid = currentSsid;
		NetworkInfo activeNetwork = NetworkUtils2.getActiveNetworkInfo(context);
		// Losing every network counts as a change only once. A second broadcast with no network
		// finds -1 already stored.
		if (activeNetwork == null) {
			if (lastNetworkType != -1) {
				lastNetworkType = -1;
				networkChanged = true;
			} else {
				networkChanged = false;
			}
		} else {
			boolean stable = NetworkUtils2.isNetworkStable(context, activeNetwork);
			// A new type counts only once it is stable. An unstable new type leaves
			// lastNetworkType alone so a later broadcast can report it. For example, a change from
			// Wi-Fi (1) to a stable mobile network (0) stores 0 and clears the SSID.
			if (activeNetwork.getType() != lastNetworkType && stable) {
				lastNetworkType = activeNetwork.getType();
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					setSsid(NetworkUtils2.getSsid(context));
				} else {
					setSsid(null);
				}
				networkChanged = true;
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				/* check if ssid is different */
        String ssid = ssidSource.getValue();
				// A stable Wi-Fi network counts as changed only when the SSID differs.
				if ((ssid != null && currentSsid != null && !currentSsid
					.equals(ssid)) && stable) {
					setSsid(ssid);
					networkChanged = true;
				}
			}
		}

		// The single-element array receives the detector's count as an out-parameter. It starts at
		// -1.
		int[] count = new int[]{-1};
		// When spinning, the network callback is removed, the receiver is marked unregistered and
		// the foreground service may stop. Otherwise the callback is re-registered each time,
		// which recomputes the watched transports for the current active network.
		if (spinDetector.checkAndUpdate(networkChanged, count)) {
			if (Preconditions2.isDebug()) {
				String msg;
				try {
					msg = "ConnJob SPIN on " +
						NetworkUtils2.toNetworkType(lastNetworkType).name() + ": " + count[0] + "x";
				} catch (NotFoundException e) {
					msg = "ConnJob SPIN, type UNKNOWN: " + count[0] + "x";
				}
				AppNotifications.showToast(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
			}
			unregisterCallbacks(context, NETWORK_CHANGE_ACTION, source);
			registered = false;
			Foregrounder.stopIfNotNeeded(context, serviceClass, serviceManager, store);
			logger.error("ConnJob spinning, unregistering: {}", count[0]);
		} else {
			registered = registerCallbacks(context, "onReceive", forceMobile);
		}

		// When the detector leaves the count at -1, the remainder is -1 in Java, so outside debug
		// builds nothing is logged.
		if (Preconditions2.isDebug() || count[0] % 10 == 0) {
			String sep;
			// The log shows the text after the last '.' of the action. For example,
			// "...ConnectivityPoller.NETWORK_CHANGE" is logged as "NETWORK_CHANGE".
			StringBuilder sb = new StringBuilder()
				.append("ConnJob: type=")
				.append(action.substring(action.lastIndexOf('.') + 1))
				.append('/').append(source == null ? "?" : source);
			if (activeNetwork == null) {
				sb.append(" active=NONE");
			} else {
				sep = " ";
				sb.append(sep)
					.append("active=")
					.append(activeNetwork.getTypeName())
					.append('/')
					.append(activeNetwork.getType());
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					sb.append(sep).append("ssid=").append(currentSsid);
				}
				sb.append(sep).append("connected=")
					.append(NetworkUtils2.isTypeConnected(context, activeNetwork.getType())).append('/')
					.append(activeNetwork.isConnected());
			}
			sb.append(" last=").append(NetworkUtils2.typeName(lastConnectedType)).append('/');
			if (lastConnectedType == ConnectivityManager.TYPE_WIFI) {
				sb.append(lastSsid != null && !lastSsid.isEmpty() ? lastSsid : "?");
			}
			sb.append(" pid=").append(android.os.Process.myPid());
			logger.warn(sb.toString());
		}

		// VPN handling runs after the spin check, so a VPN-driven change is not counted by the
		// detector but still triggers a notification.
		if (handleVpnChange(context.getApplicationContext(), changedNetwork)) {
			networkChanged = true;
		}
		if (networkChanged) {
			if (Preconditions2.isDebug()) {
				String msg = "Active: ";
				if (activeNetwork == null) {
          msg += " NONE";
        } else {
          msg += activeNetwork.getTypeName() + (activeNetwork.isConnected() ? " ON" : " OFF");
        }
				AppNotifications.showToast(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
			}
			// activeNetwork is passed even when it is null, so the service manager also learns
			// when no network remains.
			notifyNetworkChange(context.getApplicationContext(), activeNetwork);
		}
		// The captive-portal check runs on every broadcast, whether or not anything changed.
		checkCaptivePortal(context);
	}
}
