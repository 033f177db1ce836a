/*
 * Contract for the VPN component: status and connection queries, checks on whether a socket
 * address is captured, DNS-captured or bypassed, and profile lookups by host or server address. It
 * also covers getter and setter pairs for capture rules, DNS capture, OpenVPN servers and
 * outside-protocol configuration, plus listener registration. Operations that may finish later,
 * such as connect, authenticate, disconnect and refreshAccount, take a SimpleCallbackAPI for the
 * outcome. The @EventHandler methods are the entry points for notifications about traffic
 * redirection, other VPNs, preferences and foreground state.
 */
package app.accounts;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.ConfigurationException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.DnsRouteInfo;
import com.velledex.web.net.DnsRouteMap;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import app.problemreport.ConfigChangeEvent;

import org.xbill.DNS.Message;

import app.core.OtherVpnActiveEvent;
import app.core.ActivityInjector;
import app.core.BooleanValue;
import app.core.IpHandler;
import app.core.AddressValidity;
import app.core.PrefChangedEvent;
import app.core.Flag;
import app.core.ValueGetter;

import app.cache3.FeatureListener;
import app.cache3.ReportStateListener;
import app.cache3.ZtnaStatusChangeListenerAPI;

import app.events.EventHandler;

import app.dns2.NetworkController;
import app.dns2.ProxyApi;

import auth.provider.DeeplinkHandlerProvider;

import setupwizard.ZtnaStatusSource;

public interface VpnManager {
	/**
	 * Declares both ConfigurationException and NotFoundException, so a caller must handle missing
	 * configuration separately from a missing record.
	 */
	public int getStatus() throws ConfigurationException, NotFoundException;
	/**
	 * isCaptured, isDnsCaptured and isBypassed each classify a single socket address.
	 */
	public boolean isCaptured(InetSocketAddress address);
	public void applyOutsideProtocol(OutsideProtocolConfig.OutsideProtocol o);
	public boolean isEnabled();
	/**
	 * The lookups by host, by server address and for the active profile signal absence with
	 * NotFoundException rather than a null return.
	 */
	public NetworkController findProfile(String host) throws NotFoundException;
	public DeeplinkHandlerProvider findSession(String host);
	public int getPort();
	public boolean isRunning();
	/**
	 * Takes a client string and port number for the endpoint and declares NotFoundException when
	 * the target cannot be found.
	 */
	public void updateEndpoint(String wgClient, int wgPort) throws NotFoundException;
	public NetworkController getActiveProfile() throws NotFoundException;
	public void attachListener(ZtnaStatusSource zss, ZtnaStatusChangeListenerAPI statusListener);
	public NetworkController loadProfile(String wgServer)  throws NotFoundException;
	public void removeListener(ZtnaStatusChangeListenerAPI listener);
	public String getServerAddress()  throws ConfigurationException, NotFoundException;
	public NetworkController findProfileByAddress(InetSocketAddress server) throws NotFoundException ;
	public void setAutoConnect(boolean extra);
	/**
	 * Byte counters are kept per outside protocol, so a caller reads sent and received totals for
	 * one protocol at a time.
	 */
	public long getBytesSent(OutsideProtocolConfig.OutsideProtocol ap);
	public long getBytesReceived(OutsideProtocolConfig.OutsideProtocol op);
	public void removeProfile(String host);
	public void notifyChange(Object wgInternalState);
	public boolean isConnected();
	public void addConnectionHandler(ConfigChangeEvent connectionHandler);
	public void setServerName(String wgServer);
	public boolean isDnsCaptured(InetSocketAddress address);
	public void setExcludedHosts(Set excludedHosts);
	public void setCaptureEnabled(boolean value);
	public boolean isBusy();
	/**
	 * Each configuration getter declares NotFoundException, and each one has a matching setter
	 * further down.
	 */
	public CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException;
	public DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException;
	public OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException;
	public OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol protocol) throws NotFoundException;
	public void setPort(int port);
	public void addStateListener(ReportStateListener rsl);
	public void setCallback(SimpleCallbackAPI scb);
	public boolean hasAccount(String username);
	/**
	 * The decision takes the route together with the active and default connection types and the
	 * address validity of each, so the result can differ between cellular and other networks for
	 * the same route.
	 */
	public boolean isRedirectAllowed(DnsRouteMap.Route route, boolean isCell,
			ValueGetter valueGetter, ConnectionType activeConnection, ConnectionType defaultConnection, AddressValidity activeAddrValidity,
			AddressValidity defaultConnAddrValidity);
	/**
	 * The callback is the channel for the result; the method itself returns nothing.
	 */
	public void connect(SimpleCallbackAPI scb);
	public void authenticate(String username, SimpleCallbackAPI scb);
	public ProxyApi getStatistics();
	/**
	 * Each event handler overload takes a different parameter type, so the handler that runs is
	 * picked by the type of the event.
	 */
	@EventHandler
	public void onEvent(NetworkTrafficRedirectingState nsState);
	@EventHandler
	public void onEvent(OtherVpnActiveEvent stringValue);
	@EventHandler
	public void onEvent(ActivityInjector profileChangeNotifier);
	@EventHandler
	public void onEvent(BooleanValue vpnEnabledNotifier);
	@EventHandler
	public void onEvent(IpHandler autoConnectNotifier);
	@EventHandler
	public void onEvent(PrefChangedEvent osChangeNotifier);
	@EventHandler
	public void onEvent(Flag appInForegroundNotifier);
	/**
	 * The array of Message is the only parameter here that can carry a DNS message back to the
	 * caller besides the boolean result.
	 */
	public boolean handleDnsQuery(boolean ipv6, Map dnsQueries,
			AddressValidity remoteValidity, int originalTransactId, Message[] responseHolderMut);
	public Set getExcludedHosts();
	public boolean isBypassed(InetSocketAddress originalDstaddr);
	public void registerStatusChangeListener(FeatureListener eventsConnectionListener);
	public void disconnect(SimpleCallbackAPI scb);
	public void setCaptureRulesConfig(CaptureRulesConfig yamlCaptureRules);
	/**
	 * Declares UnknownHostException, so applying a DNS capture configuration can fail on address
	 * resolution.
	 */
	public void setDnsCaptureConfig(DnsCaptureConfig dnsConfig) throws UnknownHostException;
	public void setOpenVpnServersConfig(OpenVpnServersConfig yamlOpenVpnServers);
	public void setOutsideProtocolConfig(OutsideProtocolConfig  outsideProtocolConfig);
	public void reset();
	public void setNotificationsEnabled(boolean value);
	public boolean isVpnActive();
	public void setProxyListener(DnsRouteInfo rlb);
	public void refreshAccount(boolean forceNoCache, SimpleCallbackAPI scb);
	public boolean isAuthenticated();
	public boolean isReady();

	/**
	 * Plain result holder pairing a success flag with an optional exception. Its fields are public
	 * and mutable.
	 */
	public static class ActivationInviteResponse {

		public boolean success;
		public Exception error;

		public ActivationInviteResponse(boolean success,
				Exception e) {
			this.success = success;
			this.error = e;
		}

		public Exception getError() {
			return error;
		}

		public boolean isSuccess() {
			return success;
		}

		@Override
		public String toString() {
			// The error is concatenated directly, so a null error prints as null.
			return "ActivationInviteResponse: success="+success+" error="+error;
		}

	}
}
