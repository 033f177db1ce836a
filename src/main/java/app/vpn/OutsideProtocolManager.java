/*
 * Owns at most one OpenVpnContext and routes captured IP traffic to it. The context is built by
 * initContext once attachService has supplied the request manager and socket protector and the
 * OpenVPN config names a remote; onConfigChanged stops and rebuilds it. routeAddress and routeHost
 * block in waitForContext, holding this object's monitor, until initContext publishes a context
 * and calls notifyAll. Session callbacks are forwarded to VpnManager, and counter queries fall
 * back to the stored preferences when no context exists.
 */
package app.vpn;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.OpenVpnOutsideProtocolConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.net.InetAddress;

import org.slf4j.Logger;

import app.accounts.VpnManager;
import app.bandwidth.SocketManager;
import client.ClientContext;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.dcp.ProxyContext;
import app.dcp.ProxyWorker;
import app.dcp.RequestManager;
import app.dns2.NetworkController;

public class OutsideProtocolManager implements ProxyWorker, IfconfigOptions.IfconfigOptionsListener {

	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(OutsideProtocolManager.class.getSimpleName());

	public final CryptoHelperAPI cryptoHelper;

	public final NetworkController outsideProtocolConfigs;

	public final VpnManager vpnInterface;

	public final PreferenceApi prefs;

	public final FeatureManager networkState;

	public final ClientContext executor;

	public RequestManager service;

	public SocketManager protector;

	public OpenVpnContext context;

	/**
	 * Callbacks for VpnInterface.
	 */
	public final OpenVpnControlSession.VpnCallbacks callbacks = new OpenVpnControlSession.VpnCallbacks() {
		@Override
		public void setProtocol(OutsideProtocolConfig.OutsideProtocol p) {
			vpnInterface.applyOutsideProtocol(p);
		}

		@Override
		public void setReady(boolean value) {
			vpnInterface.setNotificationsEnabled(value);
		}

		@Override
		public void setRemoteAddress(String text) {
			vpnInterface.setServerName(text);
		}

		@Override
		public void setCryptoFailed(boolean beenCaptured) {
			vpnInterface.setCaptureEnabled(beenCaptured);
		}

		@Override
		public void setAuthStatus(int addressPrefix) {
			vpnInterface.setPort(addressPrefix);
		}

	};

	public OutsideProtocolManager(CryptoHelperAPI cryptoHelper, NetworkController outsideProtocolConfigs, VpnManager vpnInterface, ClientContext executor, PreferenceApi prefs, FeatureManager networkState) {
		this.cryptoHelper = cryptoHelper;
		this.outsideProtocolConfigs = outsideProtocolConfigs;
		this.vpnInterface = vpnInterface;
		this.executor = executor;
		this.prefs = prefs;
		this.networkState = networkState;
	}


	@Override
	public void onConfigured(IfconfigOptions ifconfigOptions) {
		LOGGER.warn("onIfconfigOptionsChanged={}", ifconfigOptions);

		String ip = ifconfigOptions.getIp();

		// The MTU is fixed at 1500 bytes; only the IP comes from the pushed options.
		int mtu = 1500;
		try {
			vpnInterface.updateEndpoint(ip, mtu);
		} catch (NotFoundException e) {
			// A missing endpoint goes to checkStateWithMessage instead of propagating
			// NotFoundException to the session.
			Preconditions2.checkStateWithMessage(false, "Failed to setIfconfigOptions");
		}
	}

	@Override
	public synchronized void attachService(RequestManager service, SocketManager protector) {
		// The first call, or any call while no context has been built yet, stores the service and
		// protector and tries to build one; later calls only hand the new protector to the live
		// session.
		if (context == null) {
			this.service = service;
			this.protector = protector;
			initContext();
		} else
			context.updateOptions(protector);
	}

	@Override
	public void onConfigChanged(MoboConfigBase config) {

		// Only OpenVPN configs matter, and nothing is rebuilt before attachService has supplied a
		// service.
		if (!(config instanceof OpenVpnOutsideProtocolConfig)) return;


		if (service == null) {
			return;
		}

		Preconditions2.checkState((protector != null) && (outsideProtocolConfigs != null));

		// The old context is cleared and stopped before a new one is built from the changed
		// config.
		final OpenVpnContext current;
		synchronized (this) {
			current = context;
			context = null;
		}
		// stop runs outside this monitor; the second block rebuilds only if no other thread has
		// set a context in the meantime.
		if (current != null) {
			current.stop();
		}
		synchronized (this) {
			if (context == null)
				initContext();
		}
	}

	@Override
	public synchronized ProxyContext routeAddress(InetAddress iaddr, int port, CaptureRuleConfig.ForwardMode protocol) throws NotFoundException {
		// Only IP-mode traffic matching a capture rule is routed; anything else throws
		// NotFoundException.
		if ((protocol != CaptureRuleConfig.ForwardMode.IP) || !outsideProtocolConfigs.isRuleMatch(iaddr, port))
			throw new NotFoundException("not captured");

		return waitForContext();
	}

	@Override
	public synchronized ProxyContext routeHost(String address, CaptureRuleConfig.ForwardMode protocol) throws NotFoundException {
		// Host rules are matched with port 0.
		if ((protocol != CaptureRuleConfig.ForwardMode.IP) || !outsideProtocolConfigs.isRuleMatch(address, 0))
			throw new NotFoundException("not captured");

		return waitForContext();
	}

	@Override
	public boolean shouldWaitForVpn() {
		if (!networkState.isZtnaOn())
			return false;

		final OpenVpnContext current = context;
		// With ZTNA on, callers wait while there is no context or its session is not ready.
		return (current != null) ? current.isWaitingForOverrides() : true;
	}

	/**
	 * Block indefinitely until a valid ProxyContext is available.
	 */
	public final ProxyContext waitForContext() {
		// Must be called holding this monitor, as the synchronized routing methods do; wait
		// releases it so initContext can publish a context. Interrupts are logged and the loop
		// continues, so only a context ends the wait.
		while (true) {
			final ProxyContext result = context;
			if (result != null) {
				return result;
			}
			try {
				wait();
			} catch (InterruptedException ignore) {
				LOGGER.warn("Interrupted waiting for OPC, ignoring");
			}
		}
	}

	public final synchronized void initContext() {

		LOGGER.debug("init: context={}", context);

		try {
			final OpenVpnOutsideProtocolConfig vpnConfig = (OpenVpnOutsideProtocolConfig) outsideProtocolConfigs.getOutsideProtocolConfig(OpenVpnOutsideProtocolConfig.OutsideProtocol.OPENVPN);

			// Without a remote server no context is built; the next attachService or
			// onConfigChanged tries again.
			if (!vpnConfig.isOption_remoteSet()) {
				LOGGER.debug("Waiting for ovpn server config");
				return;
			}

			callbacks.setProtocol(OpenVpnOutsideProtocolConfig.OutsideProtocol.OPENVPN);

			(context = new OpenVpnContext(service, protector, cryptoHelper, executor, this, callbacks, prefs, networkState))
					.configure(vpnConfig);
			// Wakes routing calls blocked in waitForContext.
			notifyAll();
		} catch (NotFoundException | ClassCastException e) {
			LOGGER.error("No OpenVPN outside protocol config defined for {}", outsideProtocolConfigs);
		}
	}

	@Override
	public long getBytesTransferred() {
		long bytesToalVal = 0;
		final OpenVpnContext current = context;
		// With no context only the stored total is reported; otherwise unflushed bytes are
		// included.
		if (current == null) // state is disabled
			bytesToalVal = prefs.getLong(PrefKey.OUTSIDEPROTOCOL_BYTES);
		else { // state is enabled
			bytesToalVal = current.getBytesTransferred();
		}
		LOGGER.debug("Bytes from enable, _outsideProtocolContext={}, bytes={}", context, bytesToalVal);
		return bytesToalVal;
	}

	@Override
	public void stop() {
		LOGGER.debug("Stopping: context={}", context);
		final ProxyContext context2;
		// The field is cleared under the monitor and the context is stopped outside it; with no
		// context there is nothing to do.
		synchronized (this) {
			context2 = context;
			if (context2 == null)
				return;
			context = null;
		}
		context2.stop();
	}

	@Override
	public long getSessionDuration() {
		long duration = 0;
		final OpenVpnContext current = context;
		// Same fallback as getBytesTransferred: the stored duration alone, or stored plus live
		// time.
		if (current == null)
			duration = prefs.getLong(PrefKey.OUTSIDEPROTOCOL_SESSION_DURATION);
		else
			duration = current.getSessionDuration();
		LOGGER.debug("Current session duration: _outsideProtocolContext={}, duration={}", context, duration);
		return duration;
	}

}
