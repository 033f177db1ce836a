/*
 * Runs a long-lived Android service that starts a local proxy with its request manager, keeps them
 * tied to phone, package, screen, power and user broadcasts, and tears them down again. onCreate
 * injects dependencies, builds the receivers and listeners, and starts the companion proxy
 * service. The first onStartCommand calls initialize, which builds the RequestManager and then
 * calls startProxy on a single-thread executor once serviceLauncher.tryStart succeeds. startProxy
 * registers receivers, scans installed packages against configured patterns, opens the LocalProxy
 * on loopback and binds the companion service, while stopProxy and onDestroy undo this. The class
 * is also the proxy's SocketManager, counting opened and closed channels and mapping socket
 * channels to recycled SslChannel sessions.
 */
package com.velledex.cacheengine;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import app.accounts.VpnManager;
import app.activation.NetworkUtils2;
import app.bandwidth.LocalProxy;
import bandwidth.LocalProxyCallback;
import bandwidth.LocalProxyConfig;
import app.bandwidth.SocketManager;
import broadcast.BroadcastHelper;
import app.cache2.DcpCacheState;
import app.cache2.NetworkStateTracker;
import app.cache3.BitrateManager;
import app.cache3.CacheSettings;
import app.cache3.CacheUtils;
import app.cache3.TimeoutConfig;
import cache3.UiSettings;
import client.ClientContext;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import app.core.PrefKey;
import app.core.VpnController;
import app.dcp.AddressResolver;
import app.dcp.ProxyListener;
import app.dcp.ProxyTracker;
import app.dcp.RequestManager;
import app.dcp.UidResolverApi;
import app.cache3.DeviceInfo;
import errors.ErrorReporter;
import app.events.EventLog;
import network.NetworkDetails;
import app.problemreport.CacheFileManager;
import app.core.ConnectionInfo;
import app.problemreport.ConnectionState;
import app.problemreport.FileStore;
import app.problemreport.Lifecycle;
import app.problemreport.PlatformRestrictions;
import app.problemreport.ProxyController;
import session.SessionTracker;
import app.stats5.DnsStatsCollector;

import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.CommandListener;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.net.SslChannel;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * The only abstract member is getSecureWifiActivityClass. A subclass may also override
 * getConfigActivityClass and getProxyServiceClass to change which activity is passed on after a
 * config change and which companion service gets started and bound.
 */
public abstract class CacheService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener, CommandListener, SocketManager,
		SimpleCallbackAPI<MoboConfig> {


	public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheService.class.getSimpleName());


	/**
	 * This class never assigns fields such as preferences, proxyController, serviceLauncher or
	 * connectionState, yet onCreate already reads them, so they must hold values once the inject
	 * call in onCreate returns.
	 */
	public EventListener eventListener;
	public RequestManager proxyServer;
	/**
	 * Null means no proxy is running. startProxy builds one only while this is null, and stopProxy
	 * stops it and sets it back to null.
	 */
	public LocalProxy localProxy = null;
	public EventBus eventBus;
	public ExecutorService executor;
	/**
	 * Reflective handle to TrafficStats.setThreadStatsUid, looked up in onCreate. It stays null if
	 * the lookup fails, and then the invoke in tagSocket throws, which is caught and logged.
	 */
	public Method tagMethod;
	public PhoneStateListener phoneStateListener = null;
	/**
	 * Set by goDormant and cleared in onDataActivity2 when traffic resumes. While it is true, the
	 * next traffic records a wake-up time.
	 */
	public boolean dormant = false;
	/**
	 * Last roaming value seen in a ServiceState. proxyController hears of a change only when the
	 * new value differs from this one.
	 */
	public boolean roaming = false;
	public EventLog eventLog;
	public UiHelper screenState;
	public Lifecycle statsCollector;
	public SessionTracker sessionTracker;
	public ConnectionInfo receiverManager;
	public VpnManager trafficMonitor;
	public PlatformRestrictions timeSource;
	public CryptoHelperAPI cryptoHelper;
	public BroadcastReceiver packageReceiver;
	public IntentFilter packageFilter;
	public BroadcastReceiver screenReceiver;
	public IntentFilter screenFilter;
	public BroadcastReceiver powerReceiver;
	public BroadcastReceiver userReceiver;
	public IntentFilter powerFilter;
	public IntentFilter userFilter;
	public ErrorReporter errorReporter;
	public CacheFileManager serviceLauncher;
	public DeviceInfo deviceInfo;
	public NetworkStateTracker configProvider;
	public BitrateManager statusMonitor;
	public VpnController settings;
	public FeatureManager serviceRegistry;
	/**
	 * Holds the companion service's binder as a Messenger while connected, and is null otherwise.
	 */
	public Messenger serviceMessenger = null;
	public CacheService2 stateMachine;
	/**
	 * Holds the result of bindService, so bindProxyService binds at most once and retries if the
	 * last attempt returned false.
	 */
	public boolean bound = false;
	public CacheStateReceiver cacheStateReceiver;
	public CacheStateReceiver proxyStateReceiver;
	public PreferenceApi preferences;
	public DcpCacheState connectionManager;
	public ProxyListener stateSource;
	public ConnectionState connectionState;
	public FileStore fileStore;
	public ProxyController proxyController;
	public ConnectionManager systemState;
	public UiSettings uiSettings;
	public ClientContext serviceLocator;
	public NetworkDetails networkInfo;
	public DataCompressionProxyManager dcpManager;
	public TimeoutConfig timeoutConfig;
	public UidResolverApi uidTracker;
	public CacheSettings cacheSettings;
	public AddressResolver networkMonitor;
	public ProxyTracker cacheLimits;
	/**
	 * Guards telephonyManager.listen so startProxy registers the phone listener only once.
	 * stopProxy and onDestroy reset it after unregistering.
	 */
	public boolean listening = false;



	/**
	 * Connection to the companion proxy service. On connect it stores a Messenger and, when the
	 * phone is not roaming, pushes the current network state to proxyController.
	 */
	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder boundService) {
			LOG.warn("onServiceConnected");
			serviceMessenger = new Messenger(boundService);
			if (!((TelephonyManager) getApplicationContext().getSystemService(
					Context.TELEPHONY_SERVICE)).isNetworkRoaming()) {
				proxyController
						.onNetworkChanged(configProvider.getCurrentConnection()
								.getNetworkState());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LOG.warn("onServiceDisconnected");
			// bound must be cleared before calling bindProxyService, because that method skips
			// binding while bound is true. This way a lost connection restarts and rebinds the
			// service.
			serviceMessenger = null;
			bound = false;
			bindProxyService();

		}
	};

	// Socket Manager
	private static final String SOCKETS_MESSAGE = "Sockets open %d, closed %d, diff %d";
	/**
	 * Filled by recycle, read by getSession, and emptied per channel in close(Channel).
	 * ConcurrentHashMap lets selector threads and callers touch it without locking.
	 */
	public final ConcurrentHashMap<SocketChannel, SslChannel> sessions =
		new ConcurrentHashMap<SocketChannel, SslChannel>();
	/**
	 * openCount rises in createChannel and incrementOpenSocket, and closedCount rises only when
	 * close(Channel) actually closes an open channel. getOpenSockets returns their difference, for
	 * example 10 opened and 7 closed gives 3.
	 */
	public final AtomicInteger openCount = new AtomicInteger();
	public final AtomicInteger closedCount = new AtomicInteger();



	public final long timeoutMillis = 15000;

	/**
	 * A single 15000 ms countdown whose tick interval equals its length, so onTick does nothing.
	 * If nothing cancels it, onFinish marks the phone dormant, which happens 15 s after a
	 * DATA_ACTIVITY_NONE report with no traffic in between.
	 */
	public final CountDownTimer keepAliveTimer = new CountDownTimer(
			timeoutMillis, timeoutMillis) {
		@Override
		public void onFinish() {
			goDormant();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	};

	/**
	 * Starts as UNINITIALIZED, and onStartCommand runs initialize only while it still holds that
	 * value. Each later value is whatever stateMachine.transition returns.
	 */
	public CacheService2.ServiceState2 state = CacheService2.ServiceState2.UNINITIALIZED;

	public boolean running = false;

	/**
	 * Commands to the rest of the app go out as broadcasts from the application context.
	 */
	private void sendCommand(Intent intent) {
		BroadcastHelper.sendBroadcast(getApplicationContext(), intent);
	}

	/**
	 * Resets the proxy controller, moves to STARTING and builds the RequestManager from the
	 * injected collaborators before any start attempt. startProxy depends on proxyServer already
	 * existing.
	 */
	private void initialize() {
		LOG.warn("Initialize");
		proxyController.reset();

		state = stateMachine.transition(CacheService2.ServiceState2.STARTING);

		proxyServer = new RequestManager(this, connectionState,
				networkMonitor, cacheSettings, systemState, cacheLimits,
				fileStore, 
				serviceLocator,
				statsCollector, sessionTracker, screenState, networkInfo,
				trafficMonitor, eventLog, cryptoHelper, serviceRegistry,
				deviceInfo, settings);

		// The launch attempt runs on the single-thread executor instead of the caller's thread,
		// and startProxy runs only if tryStart returns true.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				if (serviceLauncher.tryStart(connectionState,
						CacheService.this, null, null)) {
					// Holding the service lock and checking isShutdown pairs with the synchronized
					// stopProxy, which shuts the executor down. A stop that has already finished
					// therefore keeps this task from starting the proxy afterward.
					synchronized (CacheService.this) {
						if (!executor.isShutdown()) {
							CacheService.this.startProxy();
						}
					}
				}
			}
		});
	}

	/**
	 * Activity that onCommand 401 may launch. Returning null means no activity is launched.
	 */
	public abstract Class getSecureWifiActivityClass();

	/**
	 * The default of null is passed to checkDataWhitelistConfigChange in callback.
	 */
	public Class getConfigActivityClass() {
		return null;
	}

	/**
	 * Companion service that onCreate starts and that bindProxyService starts and binds.
	 */
	public Class getProxyServiceClass() {
		return ProxyManager.class;
	}


	/**
	 * Each configured pattern is a regular expression matched against the whole package name with
	 * String.matches, for example "com\\.example\\..*" matches "com.example.app". A null list
	 * matches nothing.
	 */
	public static boolean matchesIncompatibleInstalledApp(String packageName) {
		String[] whiteList = MoboConfigInstance.get().getGlobal()
				.getIncompatibleInstalledApps();
		if (whiteList != null) {
			for (String app : whiteList) {
				if (packageName.matches(app)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Broadcasts command code 41 with the package name as the string extra.
	 */
	public final void removeIncompatibleInstalledApp(String packageName) {
		LOG.warn("Removing incompatible installed app: " + packageName);
		sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
				"com.velledex.cacheengine.command", 41)
				.putExtra("com.velledex.cacheengine.string", packageName));
	}

	/**
	 * Maps telephony data activity to dormancy. DORMANT stops the timer and goes dormant at once,
	 * NONE (re)starts the 15 s timer, and IN, OUT or INOUT stops the timer and wakes from
	 * dormancy. The values are distinct, so only one branch runs for each call.
	 */
	public final void onDataActivity2(int direction) {
		if (direction == TelephonyManager.DATA_ACTIVITY_DORMANT) {
			cancelKeepAlive();
			goDormant();
		}
		if (direction == TelephonyManager.DATA_ACTIVITY_NONE) {
			startKeepAlive();
		}
		if (direction == TelephonyManager.DATA_ACTIVITY_IN
				|| direction == TelephonyManager.DATA_ACTIVITY_INOUT
				|| direction == TelephonyManager.DATA_ACTIVITY_OUT) {
			cancelKeepAlive();
			if (dormant == true) {
				// Waking stores the current time as the dormant date, whereas goDormant clears it
				// to null.
				connectionState.setDormantDate(new Date());
				LOG.info("Phone State FROM DORMANT by connection: "
						+ ((DnsStatsCollector) connectionState).getDomain());
				dormant = false;
			}
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("PhoneStateListener CONNECTIVITY_CHANGE, Data Activity: "
					+ VpnDetector.describeActivity(direction));
		}
	}

	public final void onDataConnectionStateChanged2(int status,
			int networkType) {
		// Stores a description of the telephony state and network type as the current
		// connection-type info.
		connectionManager.setConnectionTypeInfo(null,
				VpnDetector.describeConnection(status, networkType), null,
				preferences, systemState);
		if (LOG.isDebugEnabled()) {
			LOG.debug("PhoneStateListener ConnectionStateChange, ConnectionSubType: "
					+ connectionManager.getCurrentSlot().getSubType());
		}
	}

	public final void handleServiceState(ServiceState serviceState) {
		// While the global proxy flag is set, roaming is not tracked at all, so roaming stays at
		// its last value.
		if (!preferences.isFlagSet(PrefKey.PROXY_USE_GLOBALPROXY)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("PSL service state: " + serviceState);
			}

			if (serviceState.getRoaming() != roaming) {
				roaming = serviceState.getRoaming();
				proxyController.notifyChange("roaming");
			}
		} else {
			LOG.warn("Skipping PSL service state check, using global proxy");
		}
	}

	/**
	 * Listens for device-idle, power-save and power-save-whitelist changes, with a receiver built
	 * by CacheInitializer. onCreate calls this only when powerReceiver is still null.
	 */
	public final void registerPowerReceiver() {
		powerFilter = new IntentFilter();
		powerFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
		powerFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
		powerFilter
				.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");
		powerReceiver = CacheInitializer.createPowerStateReceiver(LOG);

		BroadcastHelper.registerReceiverCompat(
				getApplicationContext(), powerReceiver, powerFilter, true);
	}

	/**
	 * A user switch that sends this user to the background stops the service, which leads to
	 * onDestroy and stopProxy.
	 */
	public final void registerUserBackgroundReceiver() {
		userFilter = new IntentFilter();
		userFilter.addAction("android.intent.action.USER_BACKGROUND");
		userReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("android.intent.action.USER_BACKGROUND".equals(intent
						.getAction())) {
					LOG.warn("User background, stopping");
					stopSelf();
				}
			}
		};
		BroadcastHelper.registerReceiverCompat(
				getApplicationContext(), userReceiver, userFilter, true);
	}

	/**
	 * Used by onCommand 115. It wraps the message in a FatalError and hands it to CacheUtils with
	 * the preferences and UI helper.
	 */
	public final void reportFatalError(String problemStr) {
		FatalError problem = new FatalError(problemStr);
		CacheUtils.handleFatalError(problem, preferences,
				screenState);
	}

	/**
	 * Reached from the keep-alive timer, a DATA_ACTIVITY_DORMANT report and goDormantFor. It
	 * clears the current connection and the dormant date.
	 */
	public final void goDormant() {
		connectionState.clearConnection();
		connectionState.setDormantDate(null);
		LOG.info("Phone State TO DORMANT!");
		dormant = true;
	}

	public void startProxy() {
		LOG.warn("Start");
		proxyServer.initCacheEngine();
		proxyServer.loadWhitelist();

		final GlobalConfig global = MoboConfigInstance.get().getGlobal();
		// Only the values of the alternate-connect host map are whitelisted, while its keys are
		// not used here.
		proxyServer.addWhitelistHosts(global.getAlternateConnectHosts()
				.values().toArray(new String[0]));
		proxyServer
				.setBlacklistHosts(global.getAlternateConnectBlacklistHosts());

		// These four receivers are registered here, not in onCreate, and stopProxy unregisters
		// them.
		BroadcastHelper.registerReceiver(getApplicationContext(),
				cacheStateReceiver, cacheStateReceiver.intentFilter);
		BroadcastHelper.registerReceiver(getApplicationContext(),
				proxyStateReceiver, proxyStateReceiver.intentFilter);
		BroadcastHelper.registerReceiverCompat(
				getApplicationContext(), packageReceiver, packageFilter, true);
		BroadcastHelper.registerReceiverCompat(
				getApplicationContext(), screenReceiver, screenFilter, true);

		// The scan needs proxyServer for forced hosts, so it must run after initialize has built
		// it.
		checkInstalledPackages();

		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Because of this check, a repeated startProxy reuses the running proxy and skips the UID
		// tracker, listener and connection-info setup.
		if (localProxy == null) {
			uidTracker.start();
			// The proxy listens on loopback at the configured port. The worker count is the
			// smaller of the CPU count and the configured channel workers, for example 8 cores
			// with 4 configured gives 4, and 2 cores gives 2.
			final LocalProxyConfig localConfig = new LocalProxyConfig(
					"127.0.0.1",
					global.getProxyPort(),
					proxyServer,
					Math.min(Runtime.getRuntime().availableProcessors(),
							global.getChannelWorkers()));

			localProxy = new LocalProxy(localConfig);
			localProxy.start(null, networkMonitor, this);
			localProxy.setCallback(new LocalProxyCallback(localConfig,
					localProxy, this));

			LOG.info("PhoneStateListener started...");
			if (!listening) {
				telephonyManager.listen(phoneStateListener,
						PhoneStateListener.LISTEN_DATA_ACTIVITY
								| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
								| PhoneStateListener.LISTEN_SERVICE_STATE);
				listening = true;
			}

			// Seeds the connection-type info with the current BSSID before any phone-state
			// callback arrives.
			connectionManager.setConnectionTypeInfo(null,
					NetworkUtils2.getBssid(getApplicationContext(),
							networkMonitor.getConnectionType(), null, false),
					null, preferences, systemState);

		}

		// STARTED is recorded before binding, and stopProxy later reads it to decide whether to
		// release the launcher.
		state = stateMachine
				.transition(CacheService2.ServiceState2.STARTED);
		bindProxyService();
	}

	public final void bindProxyService() {
		// The companion service is always (re)started, but bindService is called only while bound
		// is false.
		Intent intent = startProxyService();
		if (!bound) {
			LOG.warn("binding to service");
			bound = bindService(intent, serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	public final Intent startProxyService() {
		Intent intent = new Intent(this, getProxyServiceClass());
		startService(intent);
		return intent;
	}

	public final void startKeepAlive() {
		// Cancelling first restarts the full 15 s window instead of leaving an earlier countdown
		// running.
		cancelKeepAlive();
		keepAliveTimer.start();
	}

	/**
	 * Synchronized with the executor task in initialize, so a start and a stop cannot interleave.
	 */
	public synchronized void stopProxy() {
		LOG.warn("Stop");
		serviceLauncher.shutdown();
		// The old state is captured before the STOPPING transition, so the later check can tell
		// whether the start had completed.
		final CacheService2.ServiceState2 old = state;
		state = stateMachine.transition(CacheService2.ServiceState2.STOPPING);

		if (executor != null) {
			// shutdownNow drops or interrupts a pending start task and makes the isShutdown check
			// in initialize true.
			executor.shutdownNow();
		}

		BroadcastHelper.unregisterReceiver(this, cacheStateReceiver);
		BroadcastHelper.unregisterReceiver(this, packageReceiver);
		BroadcastHelper.unregisterReceiver(this, screenReceiver);
		if (userReceiver != null) {
			BroadcastHelper.unregisterReceiver(this, userReceiver);
		}
		if (powerReceiver != null) {
			BroadcastHelper.unregisterReceiver(this, powerReceiver);
		}
		BroadcastHelper.unregisterReceiver(this, proxyStateReceiver);
		// These receivers were registered in onCreate through CacheInitializer and are
		// unregistered only when receiverManager returns them.
		if (receiverManager.getServiceManager(serviceLocator.getContext()) != null) {
			LOG.warn("Unregistered ServiceManager");
			BroadcastHelper.unregisterReceiver(this, receiverManager
					.getServiceManager(serviceLocator.getContext()));
		}
		if (receiverManager.getSoftwareUpdateManager() != null) {
			LOG.warn("Unregistered SoftwareUpdateManager");
			BroadcastHelper.unregisterReceiver(this, receiverManager.getSoftwareUpdateManager());
		}
		if (receiverManager.getSecureWifiReceiver() != null) {
			LOG.warn("Unregistered SecureWifiHeadsUpNotificationReceiver");
			BroadcastHelper.unregisterReceiver(this, receiverManager.getSecureWifiReceiver());
		}

		proxyController.reset();

		// Setting localProxy to null lets a later startProxy build a fresh proxy.
		if (localProxy != null) {
			localProxy.stop();
			localProxy = null;
		}

		if (phoneStateListener != null) {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(
					phoneStateListener, PhoneStateListener.LISTEN_NONE);
			// Clearing listening lets the next startProxy register the phone listener again.
			listening = false;
		}

		// The launcher is released only if the service had reached STARTED, meaning tryStart
		// succeeded and startProxy ran.
		if (old == CacheService2.ServiceState2.STARTED) {
			LOG.warn("Service stopped after starting.");
			serviceLauncher.release(connectionState);
		}

		uidTracker.stop();
		ServiceManager.cancelNotification(getApplicationContext(),
				UiHelper.NotificationType.WIFI_PRIVACY);
		running = false;
		state = stateMachine.transition(CacheService2.ServiceState2.STOPPED);
	}

	public final void stopProxyService() {
		Intent intent = new Intent(this, getProxyServiceClass());
		stopService(intent);
	}

	public final void cancelKeepAlive() {
		keepAliveTimer.cancel();
	}


	/**
	 * For a SocketChannel it first drops the recycled session and untags the socket for traffic
	 * stats. The channel is then closed and counted only if it is still open, so a second close
	 * neither throws nor counts twice. IOExceptions are logged, not thrown.
	 */
	@Override
	public void close(Channel socket) {

		if (socket != null) {
		     if (socket instanceof SocketChannel) {
		            sessions.remove((SocketChannel) socket);
		            /*
				     * Untag socket for socket stats.
				     */
		            try {
		            	TrafficStats.untagSocket(((SocketChannel) socket).socket());
		            } catch (SocketException e) {
		            	LOG.error("Could not untag socket.", e);
		            }

		     }
			try {
				LOG.info("Connection closed: " + socket);
				if (socket.isOpen()) {
					socket.close();
					closedCount.incrementAndGet();
				}
				if (LOG.isDebugEnabled()) {
					LOG.debug("Sockets open {}, closed {}, diff {}", openCount, closedCount,
							(openCount.intValue() - closedCount.intValue()));
				}
			} catch (IOException e) {
				LOG.error("Could not close.", e);
			}

		}
	}



	@Override
	@SneakyThrows
	public SocketChannel createChannel(InetSocketAddress address) {
		try {
			final SocketChannel channel = SocketChannel.open();

			openCount.incrementAndGet();
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(
						SOCKETS_MESSAGE,
						openCount.intValue(),
						closedCount.intValue(),
						(openCount.intValue() - closedCount.intValue())));
			}

			// Non-blocking mode is required to register the channel with a Selector.
			channel.configureBlocking(false);

			return channel;
		} catch (SocketException e) {
			String message = String.format(SOCKETS_MESSAGE,
					openCount.intValue(),
					closedCount.intValue(),
					(openCount.intValue() - closedCount.intValue()));
			LOG.error(message);
			throw new IllegalStateException(message, e);
		}
	}

	@Override
	public DatagramChannel createDatagramChannel(InetSocketAddress address,
			boolean shouldProtect) throws IOException {
		final DatagramChannel channel = DatagramChannel.open();

		channel.configureBlocking(shouldProtect);

		return channel;
	}

	@Override
	public void close(DatagramChannel socket) {
		if (socket!= null) {
			try {
				socket.close();
			} catch (IOException e) {
				LOG.error("Could not close.", e);
			}
		}
	}

	@Override
	public int getOpenSockets() {
		return (this.openCount.get() - this.closedCount.get());
	}

	@Override
	public SslChannel getSession(SocketChannel socket) {
		final SslChannel result;

		if (socket!= null) {
			result = this.sessions.get(socket);

		} else {
			result = null;
		}
		return result;
	}

	@Override
	public void incrementOpenSocket() {
		this.openCount.incrementAndGet();
		if (LOG.isDebugEnabled()) {
			LOG.debug("Sockets open {}, closed {}, diff {}", this.openCount,
					this.closedCount,
					(openCount.intValue() - this.closedCount.intValue()));
		}
	}




	@Override
	public void onStateChanged(Context context, CacheService2.ServiceState2 newState) {
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	public void onCommand(Context context, int command, int subCommand,
			String string) {
		switch (command) {
		case 400:
			LOG.warn("enabling DCP");
			preferences.setFlag(PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, false);
			break;
		case 401:
			LOG.warn("disabling DCP");
			DataCompressionProxyForwardingConfig dcpConfig = dcpManager
					.getDcpConfig(connectionManager.getCurrentSlot(),
							preferences, systemState);
			Class cls = getSecureWifiActivityClass();
			if (dcpConfig.isUseSSL()
					&& dcpConfig.isEnableForwarding()
					&& !preferences.isFlagSet(
							PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN)
					&& cls != null) {
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
				startActivity(new Intent(getApplicationContext(), cls)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP));
				preferences.setFlag(
						PrefKey.SECURE_WIFI_DOWN_ACTIVITY_SHOWN, true);
			}
			break;
		case 503:
			LOG.warn("STOP_SERVICE");
			stopSelf();
			break;
		case 115:
			reportFatalError(string);
		default:
			break;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();


		((CacheServiceInjector) ComponentProvider.INSTANCE
				.getComponent(getApplicationContext()).getComponent()).inject(this);

		final Context serviceContex = serviceLocator.getContext();

		CacheInitializer.registerNetworkReceiver(serviceRegistry, this,
				receiverManager.getServiceManager(serviceContex), LOG,
				"Registered ServiceManager for Connectivity and AP broadcast");

		if (CacheInitializer.registerConnectivityReceiver(this,
				receiverManager.getSoftwareUpdateManager())) {
			LOG.warn("Registered SoftwareUpdateManager");
		} else {
			LOG.error("Failed to register SoftwareUpdateManager");
		}
		if (CacheInitializer.registerConnectivityReceiver(this,
				receiverManager.getSecureWifiReceiver())) {
			LOG.warn("Registered SecureWifiHeadsUpNotificationReceiver");
		} else {
			LOG.error("Failed to register SecureWifiHeadsUpNotificationReceiver");
		}

		eventListener = new EventListener(this);

		String version;
		try {
			// The version name only appears in the log, with "unknown" used when the package
			// lookup fails.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			LOG.error("Getting the CacheFront version", e);
			version = "unknown";
		}
		LOG.warn("Created (v" + version + ")");

		eventBus.register(eventListener);

		cacheStateReceiver = new CacheStateReceiver(this);
		// The second receiver dispatches to stateSource, which must implement CommandListener or
		// this cast throws.
		proxyStateReceiver = new CacheStateReceiver(
				(CommandListener) stateSource);

		// On install, an incompatible app is skipped, since isIncompatibleApp has already stopped
		// the service. Otherwise the package may become a forced host and be broadcast as an
		// incompatible installed app. Removal reverses both and evicts the package's uid from the
		// UID tracker.
		packageReceiver = new PackageStateListener(eventBus) {
			@Override
			public void onPackageAdded(final String packageName, final int uid) {
				LOG.warn("Package added: " + packageName);
				if (!isIncompatibleApp(packageName)) {
					if (isIncompatibleForegroundApp(packageName)) {
						LOG.warn("Adding incompatible foreground app: "
								+ packageName);
						getProxyServer(CacheService.this).addForcedHost(packageName);
					}
					if (matchesIncompatibleInstalledApp(packageName)) {
						addIncompatibleInstalledApp(packageName);
					}
				}
			}

			@Override
			public void onPackageRemoved(final String packageName, final int uid) {
				LOG.warn("Package removed: " + packageName);
				if (isIncompatibleForegroundApp(packageName)) {
					LOG.warn("Removing incompatible foreground app: "
							+ packageName);
					getProxyServer(CacheService.this).removeForcedHost(packageName);
				}
				if (matchesIncompatibleInstalledApp(packageName)) {
					removeIncompatibleInstalledApp(packageName);
				}
				uidTracker.evictUid(uid);
			}
		};
		packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: URIs, and a filter without this scheme does not match
		// them.
		packageFilter.addDataScheme("package");

		// Forwards each telephony callback through the static notify helpers to the matching
		// instance handler. startProxy registers this listener, and stopProxy and onDestroy
		// unregister it.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onDataActivity(int direction) {
				notifyDataActivity(CacheService.this, direction);
				super.onDataActivity(direction);
			}

			@Override
			public void onDataConnectionStateChanged(int state, int networkType) {
				notifyDataConnectionState(CacheService.this, state, networkType);
				super.onDataConnectionStateChanged(state, networkType);
			}

			@Override
			public void onServiceStateChanged(ServiceState serviceState) {
				notifyServiceState(CacheService.this, serviceState);
				super.onServiceStateChanged(serviceState);
			}
		};

		screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		// Seeds the screen state from PowerManager so it is correct before the first screen
		// broadcast arrives.
		boolean isScreenOn = ((PowerManager) getSystemService(POWER_SERVICE))
				.isScreenOn();
		screenState.setScreenOn(isScreenOn);
		screenReceiver = new ScreenReceiver(getApplicationContext(), screenState);

		// The null checks keep these receivers from being registered twice.
		if (userReceiver == null) {
			registerUserBackgroundReceiver();
		}
		if (powerReceiver == null) {
			registerPowerReceiver();
		}

		// Runs the start task from initialize, and stopProxy shuts it down.
		executor = Executors.newSingleThreadExecutor();

		try {
			final Class[] classes = { int.class };
			// Looks up the non-public TrafficStats.setThreadStatsUid by reflection. If it is
			// missing, tagMethod stays null and only a stack trace is printed.
			tagMethod = TrafficStats.class.getDeclaredMethod(
					"setThreadStatsUid", classes);
			tagMethod.setAccessible(true);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}

		// The companion service starts early, but binding waits until startProxy.
		startProxyService();

	}

	@Override
	public void onDestroy() {
		LOG.warn("Destroy");
		eventBus.unregister(eventListener);
		// stopProxy runs before unbinding and stopping the companion service, so receivers and the
		// local proxy are gone first.
		stopProxy();
		// unbindService throws IllegalArgumentException for a connection that is not bound, hence
		// the guard.
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
		stopProxyService();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null && phoneStateListener != null && listening) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
			listening = false;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		if (state == CacheService2.ServiceState2.UNINITIALIZED) {
			// The keep-alive extra only changes what is logged.
			if (intent != null && intent.getStringExtra("com.velledex.cacheengine.cache_service_keep_alive") != null) {
				LOG.warn("Service started by keep-alive");
			}
			initialize();
		} else {
			if (intent != null && intent.getStringExtra("com.velledex.cacheengine.cache_service_keep_alive") != null) {
				LOG.warn("Already started");
			}
			stateMachine.transition(state);
			if (!((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
					.isNetworkRoaming()) {
				proxyController
						.onNetworkChanged(configProvider.getCurrentConnection()
								.getNetworkState());
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding to this service is not supported, so the null binder makes bind attempts fail.
		return null;
	}



	@Override
	public void callback(MoboConfig config) {
		LOG.warn("New yml");
		proxyServer.addWhitelistHosts(config.getGlobal()
				.getAlternateConnectHosts().values().toArray(new String[0]));
		proxyServer
		.setBlacklistHosts(MoboConfigInstance.get().getGlobal()
				.getAlternateConnectBlacklistHosts());
		
		checkInstalledPackages();
		proxyController.onNetworkChanged(configProvider.getCurrentConnection()
				.getNetworkState());

		try {
			// The user-directory comparison ignores case and only logs a mismatch. A
			// NotFoundException thrown here is swallowed, so the whitelist check below still runs.
			if (!config.getGlobal().getUserDir()
					.equalsIgnoreCase(MoboPaths.USER_DIR.toString())) {
				LOG.error("User dir changed, but accounts NOT reinited: current="
								+ MoboPaths.USER_DIR
								+ " new="
								+ config.getGlobal().getUserDir());
			}
		} catch (NotFoundException e) {
		}

		CacheInitializer.checkDataWhitelistConfigChange(config, preferences,
				getApplicationContext(), getConfigActivityClass(), LOG);
	}

	public final boolean isIncompatibleApp(String packageName) {
		// This check has a side effect, since the first match stops the service before returning
		// true.
		String[] whiteList = MoboConfigInstance.get().getGlobal()
				.getIncompatibleApps();
		if (whiteList != null) {
			for (String app : whiteList) {
				if (packageName.matches(app)) {
					LOG.error("Incompatible app detected, shutting down: "
							+ packageName);
					stopSelf();
					return true;
				}
			}
		}
		return false;
	}

	public final boolean isIncompatibleForegroundApp(String packageName) {
		String[] whiteList = MoboConfigInstance.get().getGlobal()
				.getIncompatibleForegroundApps();
		if (whiteList != null) {
			for (String app : whiteList) {
				if (packageName.matches(app)) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Checks incompatible applications which are either forced host or
	 * installed apps.
	 */
	public final void checkInstalledPackages() {
		// Forced hosts and installed-app entries are cleared before the scan, so entries for
		// uninstalled apps do not linger. The loop stops at the first incompatible app, because
		// isIncompatibleApp has already stopped the service.
		List<PackageInfo> packages = getPackageManager()
				.getInstalledPackages(PackageManager.GET_META_DATA);
		proxyServer.clearForcedHosts();
		clearIncompatibleInstalledApps();
		for (PackageInfo info : packages) {
			if (isIncompatibleApp(info.packageName)) {
				break;
			}
			if (isIncompatibleForegroundApp(info.packageName)) {
				LOG.warn("Incompatible foreground app: " + info.packageName);
				proxyServer.addForcedHost(info.packageName);
			}
			if (matchesIncompatibleInstalledApp(info.packageName)) {
				addIncompatibleInstalledApp(info.packageName);
			}
		}
	}


	@Override
	public void recycle(SslChannel ssl) {

		if (ssl != null) {
			if (ssl.getSelectionKey() != null) {
				try {
					ssl.getSelectionKey().interestOps(0);
				} catch (CancelledKeyException e) {
					return;
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Recycling ssl: " + ssl.getHostname());
			}

			if (ssl.getSelectionKey() != null) {
				this.sessions.put(
						(SocketChannel) ssl.getSelectionKey().channel(), ssl);
			}
		}
	}


	@Override
	public void tagSocket(SocketChannel socket, int octopus) {
		TrafficStats.setThreadStatsTag(0);
		try {
			tagMethod.invoke(null, octopus);
			TrafficStats.tagSocket(socket.socket());
			if (LOG.isTraceEnabled()) {
				LOG.trace("Tagged socket with uid " + octopus);
			}
		} catch (Exception e) {
			LOG.error("Tag error", e);
		}
	}

	@Override
	public boolean protectSocket(int socketfd) {
		return false;
	}

	@Override
	public boolean protectSocket(DatagramSocket socket, boolean shouldProtect) {

		return true;
	}

	@Override
	public boolean protectSocket(Socket socket, InetSocketAddress localAddr) {

		return true;
	}

	/**
	 * Broadcasts command code 40 with the package name, the counterpart of code 41 in
	 * removeIncompatibleInstalledApp.
	 */
	public final void addIncompatibleInstalledApp(String packageName) {
		LOG.warn("Adding incompatible installed app: " + packageName);
		sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
				"com.velledex.cacheengine.command", 40)
				.putExtra("com.velledex.cacheengine.string", packageName));
	}

	/**
	 * Broadcasts command code 42 with no string, sent before each full package rescan.
	 */
	public final void clearIncompatibleInstalledApps() {
		LOG.warn("Clearing incompatible installed apps");
		sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
				"com.velledex.cacheengine.command", 42));
	}



	/**
	 * Each static helper below just forwards to an instance member. setServiceMessenger and
	 * setBound return the value they store.
	 */
	public static Messenger setServiceMessenger(CacheService instance, Messenger messenger) {
		instance.serviceMessenger = messenger;
		return messenger;
	}

	public static void notifyDataConnectionState(CacheService instance, int status, int networkType) {
		instance.onDataConnectionStateChanged2(status, networkType);
	}

	public static void notifyServiceState(CacheService instance, ServiceState serviceState) {
		instance.handleServiceState(serviceState);
	}

	public static void notifyDataActivity(CacheService instance, int direction) {
		instance.onDataActivity2(direction);
	}

	public static void rebindService(CacheService instance) {
		instance.bindProxyService();
	}

	public static boolean setBound(CacheService instance, boolean value) {
		instance.bound = value;
		return value;
	}

	public static void goDormantFor(CacheService instance) {
		instance.goDormant();
	}

	public static boolean checkForegroundApp(CacheService instance, String packageName) {
		return instance.isIncompatibleForegroundApp(packageName);
	}

	public static boolean checkIncompatibleApp(CacheService instance, String packageName) {
		return instance.isIncompatibleApp(packageName);
	}

	public static void removeInstalledApp(CacheService instance, String packageName) {
		instance.removeIncompatibleInstalledApp(packageName);
	}

	public static RequestManager getProxyServer(CacheService instance) {
		return instance.proxyServer;
	}

	public static void addInstalledApp(CacheService instance, String packageName) {
		instance.addIncompatibleInstalledApp(packageName);
	}
}
