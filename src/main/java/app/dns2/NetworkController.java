package app.dns2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.CaptureRuleConfig;
import com.velledex.common.config.CaptureRuleConfig.ForwardMode;
import com.velledex.common.config.CaptureRuleConfig.NetworkProtocol;
import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.config.OutsideProtocolConfig.OutsideProtocol;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.net.DnsRouteMap.Route;
import com.velledex.web.net.InetHelper.DnsProtocol;
import com.velledex.web.net.InetHelper.DnsQueryType;
import com.velledex.web.net.InetHelper.IpAddrWithTtl;
import com.velledex.web.net.NetMarker;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

import org.xbill.DNS.Message;

import app.core.AddressValidity;
import app.core.ValueGetter;
import app.dcp.HostFilter;
import app.dcp.ProxyConfigSource;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;

/**
 * API to query and change the network configuration.
 * 
 */
public interface NetworkController {

	/**
	 * Gives a callback that points at the rewritten target for the URL; noMatch signals that no
	 * rule applied.
	 */
	public ConnectionCallback rewriteTarget(ConnectionCallback base,
			boolean noMatch, String url);

   void setProxyAddress(String captureHostname, int captureSecurePort);

   void setServers(Collection<InetSocketAddress> dnsServers,
         ConnectionType connectionType);

   void setBlocking(boolean active);

   Collection getServers(ConnectionType connectionType) throws NotFoundException;

   String getDnsServer(ConnectionType connectionType,
         DnsProtocol dnsProtocol);

   void setRoutes(Collection<ResolvedAddress> routes);

   /**
    * originalTransactId is the DNS transaction id that a reply built into responseHolderMut[0] carries.
    */
   boolean processDnsResponse(boolean ipv6, Map<String, DnsQueryType> dnsQueries,
         AddressValidity remoteValidity, int originalTransactId, Message[] responseHolderMut);

   void setOutsideProtocolConfig(OutsideProtocolConfig config);

   void setMtu(int mtu);

   int getDnsPort(DnsProtocol protocol) throws NotFoundException;

   void setPort(int port);

   /**
    * The timestamp is in the same units the implementation uses to track expiry.
    */
   public boolean isExpired(long timestamp);

   long getUptime() throws NotFoundException;
   
   String getAddress2() throws NotFoundException;
   
   long getTimeout() throws NotFoundException;
   
   boolean isRunning();
   
   boolean isActive();
   
   int getPort() throws NotFoundException;

   boolean removeListener(NetworkListener networkChangeListener);

   void addListener(NetworkListener networkChangeListener);

   void start();

   ManagedAccountBase getConfig();

   String getStatus();

   boolean isInitialized();

   void refresh();

   boolean isLocal(InetSocketAddress inetSocketAddress);

   void stop();

   DnsProtocol getDefaultDnsProtocol() throws NotFoundException;

   void flush();

   void reset();

   boolean supportsDns(DnsProtocol protocol);

   /**
    * Returns whether the enabled state for that protocol was set.
    */
   boolean setDnsEnabled(DnsProtocol protocol, boolean enable);

   DnsProtocol getDnsProtocol() throws NotFoundException;
   
   SslContextProvider getSslProvider(ConnectionType connectionType) throws NotFoundException;

   boolean setOption(String id, boolean value);

   String getLocalAddress();

   boolean isVpnActive();

   boolean handleDnsMessage(Message request);

   String getDnsHost(DnsProtocol protocol);

   List queryDns(ConnectionType type,
          DnsProtocol dnsProto, HostFilter bypassCheck, ProxyConfigSource configProvider);

   /**
    * Gives the address that traffic for the original address should go to instead.
    */
   InetSocketAddress redirect(InetSocketAddress address, ConnectionCallback target,
         String remoteAddress);

   Runnable createTask() throws NotFoundException;

   /** The profile's heartbeat task (createTask, by the name the heartbeat service calls it). */
   default Runnable getHeartbeatRunnable() throws NotFoundException {
      return createTask();
   }

   NetMarker getTxRxQueue(ConnectionType connectionType) throws NotFoundException;

   HostnameVerifier getHostnameVerifier(String hostnameVerifierClass) throws NotFoundException;

   ConnectionCallback resolveTarget(ConnectionCallback target) throws NotFoundException;

   boolean handleOutbound(ByteBuffer bb);

   boolean transformPayload(Transformer transformer, ByteBuffer bb);

   boolean isPaused();

   long getActivePowerRetryTimeout() throws NotFoundException;

   /**
    * Type and compressMethods are handled by the implementation; compress asks for compression
    * before encryption.
    */
   byte[] encrypt(byte[] content, int type, boolean compress, String compressMethods);

   void setExcludedApps(Set<String> apps);

   boolean isReady();

	OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocol protocol) throws NotFoundException;

	boolean updateTimeout(long instantiationTimeMillis, boolean tunnelEnabled);

	String getHost() throws NotFoundException;

	boolean isRuleMatch(Object currentHost, int port);

	/**
	 * Finds the capture rule for the remote address and modes; throws NotFoundException when none
	 * applies.
	 */
	CaptureRuleConfig findRule(
			Object destination, int port,
			ForwardMode httpsForwardMode, NetworkProtocol networkProtocol)
			throws NotFoundException;

	/**
	 * Marker type with no methods, used to register for network changes.
	 */
	interface NetworkListener {

	}

	interface Transformer {

		/**
		 * Given a base string will transform it some how and return a transformed
		 * result.
		 * 
		 */
		String transform(String base);

	}

	/**
	 * Where a block notification points: the blocked host, the url of its block page, and the text
	 * the DNS answer carried (an extended DNS error), empty when it carried none.
	 */
	class RequestTarget {

		public final String host;
		public final String path;
		public final String query;

		public RequestTarget(String host, String path) {
			this(host, path, "");
		}

		public RequestTarget(String host, String path, String query) {
			this.host = host;
			this.path = path;
			this.query = query;
		}
	}

	/**
	 * Pairs a host name with one resolved address and its TTL.
	 */
	public static class ResolvedAddress {
		public final String host;
		public final IpAddrWithTtl address;

		public ResolvedAddress(String host, IpAddrWithTtl address) {
			this.host = host;
			this.address = address;
		}
	}

	/**
	 * Supplies the socket factory and trust manager used for secure connections.
	 */
	interface SslContextProvider {
		SocketFactory getSocketFactory();

		X509TrustManager getTrustManager() throws NotFoundException;
	}

	boolean isRoutable(HttpResponse response);

	boolean isSupportedHost(String domain);

	boolean addRoute(String gateway, ConnectionCallback callback, HttpResponse response);

	boolean isHostBlocked(String domain);

	/** Whether connections to the address are blocked: its host (the name it was reached by, else its IP) is. */
	default boolean isAddressBlocked(InetSocketAddress address) {
		return isHostBlocked(address.getHostString());
	}

	/**
	 * The profile that authenticates and verifies connections to the address: this one when one of
	 * its capture rules matches the address; NotFoundException when none does.
	 */
	default NetworkController getAuthProvider(InetSocketAddress address) throws NotFoundException {
		if (isRuleMatch(address.getAddress(), address.getPort())) {
			return this;
		}
		throw new NotFoundException("No auth provider for " + address);
	}

	Set getExcludedApps();

	boolean isConnected();

	boolean isBypassed(InetSocketAddress remoteAddress);

	CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException;

	boolean updateBlocking(boolean blocking);

	boolean isAddressAllowed(InetAddress address, boolean tcp, AddressValidity addrValidity);

	/**
	 * Decides whether the route is allowed given its block-page callback, connection types and the two
	 * address validities.
	 */
	boolean isAllowed(Route route, boolean isCell, ValueGetter<RequestTarget, Object> notifyBlockPageCb,
			ConnectionType activeConnection, ConnectionType defaultConnection,
			AddressValidity activeAddrValidity, AddressValidity defaultConnAddrValidity);

	DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException;

	OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException;

}
