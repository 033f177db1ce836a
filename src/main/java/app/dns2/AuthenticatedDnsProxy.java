/*
 * Rewrites outgoing raw DNS queries so they carry an EDNS0 option built from a stored preference
 * value, and tracks which DNS transports, DoH and plain IP, are enabled. Two volatile flags hold
 * the per-protocol state. setDnsEnabled changes them, and supportsDns and getDefaultDnsProtocol
 * read them; each change passes the combined flag up to the superclass. initState clears both
 * flags and marks the proxy config BAD, and both the constructor and reset run it. encrypt parses
 * the query with dnsjava, replaces its OPT record, and writes the new wire form back after the
 * caller's prefix bytes.
 */
package app.dns2;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.logger.MelvinorLogger;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;
import com.velledex.web.net.SecureSockets;

import java.io.IOException;
import java.net.InetSocketAddress;

import java.nio.ByteBuffer;

import org.xbill.DNS.DNSInput;
import org.xbill.DNS.EDNSOption;
import org.xbill.DNS.Message;

import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.core.Preconditions2;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.files.io.CsvFileManagerApi;
import app.headers.ConnectionCallback;
import app.stats3.MmcSession;
import auth.provider.AuthProvider;

public class AuthenticatedDnsProxy extends AuthenticatedProxyBase {

	public static final MelvinorLogger logger = MoboLogger.INSTANCE.getLogger(AuthenticatedDnsProxy.class.getSimpleName());

	/**
	 * Written by setDnsEnabled and cleared by initState; volatile so readers on other threads see
	 * the latest value without taking a lock.
	 */
	public volatile boolean dohEnabled;
	public volatile boolean ipEnabled;

	public AuthenticatedDnsProxy(AuthProvider authProviderService,
								 ProxyApi vpnConfig,
								 PreferenceApi prefs,
								 MmcSession mmcSession,
								 FeatureManager featureManager,
								 ServerConfig serverConfig,
								 ConnectionMonitor connMonitor,
								 UiHelper uiHelper,
								 SharedStateApi sharedState,
								 SecureSockets.SocketConnector protector,
								 CsvFileManagerApi fileManagerApi,
								 CryptoHelperAPI cryptoHelper) {
		super(authProviderService, vpnConfig, prefs, mmcSession, featureManager,
				serverConfig, connMonitor, uiHelper, protector, fileManagerApi, cryptoHelper);
		// initState is final, so calling it from the constructor cannot reach a subclass override
		// before that subclass is built.
		initState();
	}

	@Override
	public boolean updateTimeout(long timeCreated, boolean tunnelEnabled) {
		// The limit is 2 seconds with the tunnel on and 60 seconds with it off; for example, an
		// entry created 3000 ms ago gives true with the tunnel on and false with it off.
		return System.currentTimeMillis() - timeCreated > (tunnelEnabled ? 2000L : 60000L);
	}

	@Override
	public ConnectionCallback rewriteTarget(ConnectionCallback target, boolean tunnelEnabled, String type) {
		return target;
	}

	@Override
	public boolean isRunning() {
		return true;
	}

	@Override
	public boolean isReady() {
		return true;
	}


	@Override
	public long getUptime() {
		return 2000L;
	}

	@Override
	public void reset() {
		initState();
	}

	@Override
	public boolean setDnsEnabled(InetHelper.DnsProtocol protocol, boolean enabledNow) {
		// Returns false when the flag already has the requested value, so callers can tell whether
		// anything changed; any protocol other than DOH or IP throws.
		if (protocol == InetHelper.DnsProtocol.DOH) {
			if (dohEnabled == enabledNow) {
				return false;
			}
			dohEnabled = enabledNow;
		} else {
			if (protocol != InetHelper.DnsProtocol.IP) {
				throw new IllegalStateException("Unexpected/unsupported protocol: " + protocol);
			}
			if (ipEnabled == enabledNow) {
				return false;
			}
			ipEnabled = enabledNow;
		}

		// The superclass receives the OR of both flags, under the protocol just changed; for
		// example, turning IP off while DoH is still on passes true.
		super.setDnsEnabled(protocol, dohEnabled || ipEnabled);
		return true;
	}

	/*
	 * Enriches a RAW DNS request with auth data and returns the updated request message.
	 */
	@Override
	public byte[] encrypt(byte[] request, int offset, boolean enforceMinimumLength, String statSource) {
		if(isReady()) {
			byte[] newMessage = request;
			logger.debug("Updating DNS with auth, statSource={}", statSource);
			try {
				// Only the bytes from offset to the end are parsed; the bytes before offset are a
				// caller-owned prefix that is copied through as is.
				Message dnsMessage = new Message(ByteBuffer.wrap(newMessage, offset, newMessage.length - offset));
				logger.trace("Auth: original request\n{}", dnsMessage);

				// Replaces any existing OPT record with one that advertises a 4096-byte UDP
				// payload size and carries the options from buildEdnsOptions.
				InetHelper.replaceOptRecord(dnsMessage, 4096, buildEdnsOptions());
				logger.trace("Auth: added EDNS0\n{}", dnsMessage);

				if (Platform.isUnitTest()) {
					dnsMessage.toWire();
					System.out.println("Request with EDNS0\n" + dnsMessage);
				}
				byte[] encrypted = dnsMessage.toWire();

				// Reuses the caller's buffer when the new message fills it exactly; the prefix bytes
				// before offset are copied into a fresh one.
				if (encrypted.length + offset != newMessage.length || enforceMinimumLength) {
					newMessage = new byte[encrypted.length + offset];
					System.arraycopy(request, 0, newMessage, 0, offset);
				}

				// The buffer holds exactly the prefix and the message, with no trailing bytes
				// after it.
				System.arraycopy(encrypted, 0, newMessage, offset, encrypted.length);
			} catch (RuntimeException | IOException e) {
				// A failure while parsing or rebuilding happens before newMessage is reassigned,
				// so the original request array is returned unchanged.
				logger.error("Error parsing DNS request: {}", e.getMessage());
			}

			return newMessage;
		} else {
			logger.warn("No auth for DNS, statSource={}, not updating ", statSource);
			return request;

		}

    }

	@Override
	public boolean removeListener(NetworkController.NetworkListener listener) {
		return true;
	}

	@Override
	public boolean isBypassed(InetSocketAddress remoteAddress) {
		return false;
	}

	@Override
	public boolean isPaused() {
		return true;
	}

	@Override
	public boolean supportsDns(InetHelper.DnsProtocol protocol) {
		boolean enabled;
		// Only DOH and IP are recognised; any other protocol throws instead of reporting false.
		switch (protocol) {
		case DOH:
			enabled = dohEnabled;
			break;
		case IP:
			enabled = ipEnabled;
			break;
		default:
			throw new IllegalStateException("Unexpected/unsupported DNS protocol: " + protocol);
		}
		// Assumes the account is healthy while this protocol is enabled; otherwise the check fails.
		Preconditions2.checkTrue(!enabled || vpnConfig.isHealthy());
		return enabled;
	}

	@Override
	public int getDnsPort(InetHelper.DnsProtocol protocol) {
		// DoH is the only protocol with a port here, 443; asking for any other protocol throws.
		if (protocol != InetHelper.DnsProtocol.DOH) {
			throw new IllegalStateException("Unexpected protocol: " + protocol);
		}
		return 443;
	}

	// prefers DoH, then plain DNS over IP
	@Override
	public InetHelper.DnsProtocol getDefaultDnsProtocol() throws NotFoundException {
		if (dohEnabled) {
			return InetHelper.DnsProtocol.DOH;
		} else if (ipEnabled) {
			return InetHelper.DnsProtocol.IP;
		}
		logger.debug("DNS: neither DoH or DoU are good");
		// With both flags off there is no protocol to pick, so callers must handle
		// NotFoundException.
		throw new NotFoundException();
	}

	/*
	 * Returns an array of EDNS0 options to update the proxy DNS.
	 */
	public final EDNSOption[] buildEdnsOptions() throws IOException {
		// Returns a single option with code 26946, whose data is the string form of the AOID
		// preference value.
		return new EDNSOption[]{InetHelper.buildEdnsOption((short) 26946, String.valueOf(prefs.getValue(PrefKey.AOID)))};
	}

	public final void initState() {
		dohEnabled = false;
		ipEnabled = false;
		// Marks the proxy config BAD and reports DoH as disabled to the superclass, so after
		// construction or reset no protocol is advertised as enabled.
		vpnConfig.setState(ProxyState.BAD);
		super.setDnsEnabled(InetHelper.DnsProtocol.DOH, dohEnabled);
	}
}
