/*
 * Holds a proxy's runtime state: a concurrent map of proxied IPs with TTLs, a set of configured
 * IPs that is published to capture-rule listeners, and two state values. HostResolveTask adds each
 * resolved address to proxiedHosts and then copies all proxied keys into configuredIps through
 * addHosts. Expired entries are removed lazily when isProxied or findProxiedHost looks them up.
 * The config getters read static ConfigStore slots shared by every instance, and reloadConfig
 * reinitialises those slots from this instance's preference store and notifier.
 */
package app.dns2;

import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;
import com.velledex.web.net.InetHelper.IpAddrWithTtl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.problemreport.ConfigChangeEvent;
import app.core.IpCaptureRuleRegistry;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;

import org.slf4j.Logger;

public abstract class ProxyHostManager implements ProxyApi {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(ProxyHostManager.class.getName());
	/**
	 * A static flag shared by every instance; when false, isExpired reports false for every entry,
	 * so nothing is evicted.
	 */
	public static boolean expiryEnabled = true;

	// all IPs of interest for connections that we should proxy (IPv4 and IPv6)
	public final Map<String, IpAddrWithTtl> proxiedHosts = new ConcurrentHashMap<>();
	/**
	 * A plain HashSet guarded by locking on itself in addHosts and removeHosts; getConfiguredHosts
	 * hands out this live set, not a copy.
	 */
	public final Set<String> configuredIps = new HashSet<>();
	public final ConfigUpdateNotifierAPI configNotifier;

	public final String name;
	public final IpCaptureRuleRegistry listeners;
	public final PreferenceApi configStore;
	/**
	 * state is changed by setState and read by isHealthy; healthState is changed by setDnsStatus
	 * and read by isGood, and starts as GOOD.
	 */
	public volatile ProxyState state = ProxyState.GOOD;
	public volatile ProxyState healthState = state;

	public ProxyHostManager(String name, ConfigUpdateNotifierAPI configNotifier,
	                        IpCaptureRuleRegistry listeners, PreferenceApi configStore) {
		this.name = name;
		this.configNotifier = configNotifier;
		this.listeners = listeners;
		this.configStore = configStore;
	}

	public static Logger getLogger() {
		return logger;
	}

	@Override
	public boolean isAuthRequired() {
		return false;
	}

	@Override
	public void reloadConfig(ConfigChangeEvent event) {
		ConfigStore.init(configStore, configNotifier);
	}

	@Override
	public void notifyConfigChanged() {
		configNotifier.notifyListenersInsideConfigChanged();
	}

	@Override
	public boolean isManaged() {
		return false;
	}

	@Override
	public Set<String> getConfiguredHosts() {
		return configuredIps;
	}

	@Override
	public boolean addHosts(Collection<String> ips) {
		boolean hostsAdded = false;
		synchronized (configuredIps) {
			// Adds only when at least one IP is new; for example, with {a, b} configured and ips
			// {b, c}, c is added and listeners receive the whole ips collection, including b.
			if (!ips.isEmpty() && !configuredIps.containsAll(ips)) {
				configuredIps.addAll(ips);
				hostsAdded = true;
			}
		}
		if (hostsAdded) {
			// Listeners are called outside the lock, so configuredIps is not held while they run.
			listeners.notifyListeners(Collections.emptySet(), ips);
		}
		return hostsAdded;
	}

	@Override
	public void addProxiedHost(String address, boolean ipv6, long expiry) throws InvalidInputException {
		addProxyHost(new InetHelper.IpAddrWithTtl(address, ipv6, expiry));
	}

	@Override
	public void setDnsStatus(DnsStatus status) {
		// Every status other than GOOD maps to BAD, so this path never sets INITIALIZING.
		healthState = status == DnsStatus.GOOD ? ProxyState.GOOD : ProxyState.BAD;
	}

	@Override
	public void setProxies(Set<String> ips) {
		// Only removes entries whose address is not in ips; entries are added only through
		// addProxyHost.
		proxiedHosts.keySet().retainAll(ips);
	}

	@Override
	public boolean isGood() {
		return healthState == ProxyState.GOOD;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public boolean isInitializing() {
		return state == ProxyState.INITIALIZING || healthState == ProxyState.INITIALIZING;
	}

	@Override
	public void removeHosts(Collection<String> ips) {
		boolean hostsRemoved = false;
		synchronized (configuredIps) {
			if (!ips.isEmpty()) {
				// removeAll reports true if any element was removed, so listeners hear only of a
				// real change, though they receive the full ips collection.
				hostsRemoved = configuredIps.removeAll(ips);
			}
		}
		if (hostsRemoved) {
			listeners.notifyListeners(ips, Collections.emptySet());
		}
	}

	@Override
	public boolean isRetryable() {
		return true;
	}

	@Override
	public String getAuthToken() throws NotFoundException {
		throw new NotFoundException();
	}

	@Override
	public void setState(ProxyState state) {
		this.state = state;
	}

	@Override
	public boolean isHealthy() {
		// Reads state, while isGood reads healthState, so the two can disagree.
		return getState() == ProxyState.GOOD;
	}

	@Override
	public boolean isProxied(String ip) {
		try {
			findProxiedHost(ip);
			return true;
		} catch (NotFoundException e) {
			return false;
		}
	}

	public ProxyState getState() {
		return state;
	}

	public void addProxyHost(IpAddrWithTtl addr) {
		logger.info("Add proxy host: {}", addr);
		// Locking the map as well keeps a put from interleaving with the check-then-remove in
		// findProxiedHost.
		synchronized (proxiedHosts) {
			// Keyed by address string, so adding the same address again replaces its entry and
			// TTL.
			proxiedHosts.put(addr.getAddress(), addr);
		}
	}

	// throws NotFoundException if no longer proxied, or if expired
	public IpAddrWithTtl findProxiedHost(String ip) throws NotFoundException {
		IpAddrWithTtl addr;
		synchronized (proxiedHosts) {
			addr = proxiedHosts.get(ip);
			if (addr != null && isExpired(addr)) {
				// remove expired host
				logger.debug("Removing expired proxied host: {}", addr);
				proxiedHosts.remove(addr.getAddress());
				addr = null;
			}
			if (addr == null) {
				throw new NotFoundException("Host not proxied");
			}
		}
		return addr;
	}

	@Override
	public void setConfig(MoboConfigBase config) {
		// Picks the ConfigStore slot by the config's runtime class, so the stored object is shared
		// by every instance.
		ConfigStore.fromClass(config.getClass()).setConfig(config);
	}

	@Override
	public CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException {
		return (CaptureRulesConfig) ConfigStore.CAPTURE_RULES.getConfig();
	}

	@Override
	public DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException {
		return (DnsCaptureConfig) ConfigStore.DNS_CAPTURE.getConfig();
	}

	@Override
	public OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException {
		return (OpenVpnServersConfig) ConfigStore.OPENVPN_SERVERS.getConfig();
	}

	@Override
	public OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol protocol)
			throws NotFoundException {
		MoboConfigBase config = ConfigStore.OUTSIDE_PROTOCOL.getConfig();
		// A null config passes the check and null is returned; a stored config for a different
		// protocol fails checkArgument.
		Preconditions2.checkArgument(config == null || ((OutsideProtocolConfig) config).getProtocol() == protocol,
				protocol + " not yet supported");
		return (OutsideProtocolConfig) config;
	}

	public boolean isExpired(IpAddrWithTtl addr) {
		return expiryEnabled ? addr.isExpired() : false;
	}

	// resolves the host and adds its addresses as proxied hosts, either now or on the scheduler
	public void resolveHost(String host, boolean async) {
		Runnable task = new HostResolveTask(this, host);
		if (async) {
			// With async true the lookup runs on the scheduler; with false it runs on the calling
			// thread, as RetryHostResolveTask uses it.
			TaskScheduler.INSTANCE.scheduleNow(task);
		} else {
			task.run();
		}
	}

}
