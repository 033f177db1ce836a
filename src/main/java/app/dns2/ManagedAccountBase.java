/*
 * Contract for a proxy account: state and health queries, the configured host set and the proxied
 * IP table, the auth token, and access to the stored config objects. Methods declared to throw
 * NotFoundException signal that the item is absent, such as no token or no config of that kind.
 * ProxyHostManager provides overriding implementations for methods with these signatures.
 */
package app.dns2;

import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Collection;
import java.util.Set;

import app.problemreport.ConfigChangeEvent;

public interface ManagedAccountBase {

	boolean isAuthRequired();

	void reloadConfig(ConfigChangeEvent event);

	void notifyConfigChanged();

    boolean isManaged();

    boolean isRetryable();

	boolean isReady();

	boolean isInitializing();

	boolean isGood();

    Set<String> getConfiguredHosts();

    /**
     * Returns whether the configured set changed, which is also when listeners are notified in
     * ProxyHostManager.
     */
    boolean addHosts(Collection<String> hosts);

	/**
	 * The expiry is stored with the address in an IpAddrWithTtl; HostResolveTask passes -1.
	 */
	void addProxiedHost(String ip, boolean ipv6, long expiry) throws InvalidInputException;

	boolean isProxied(String ip);

    void removeHosts(Collection<String> hosts);

	/**
	 * Implementations throw NotFoundException when no token is used, as ProxyHostManager and
	 * EtpLiteProxy do.
	 */
	String getAuthToken() throws NotFoundException;

	boolean isHealthy();

	void setState(ProxyState state);

	void setConfig(MoboConfigBase config);

	CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException;

	DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException;

	OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException;

    OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol protocol)
			throws NotFoundException;

}
