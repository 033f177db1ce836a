package app.noauth;

import com.velledex.common.config.CaptureRulesConfig;
import com.velledex.common.config.DnsCaptureConfig;
import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.OpenVpnServersConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import app.dns2.DnsStatus;
import app.dns2.ProxyApi;
import app.dns2.ProxyState;
import app.problemreport.ConfigChangeEvent;

/**
 * The authenticator of providers whose type names none (AuthenticatorRegistry's default): no
 * authentication, nothing captured or proxied, no token and no configuration of its own. It is
 * always ready and healthy, so it never holds the tunnel back.
 */
public class NullAuthenticator implements ProxyApi {

    @Override
    public boolean isAuthRequired() {
        return false;
    }

    @Override
    public void reloadConfig(ConfigChangeEvent event) {
    }

    @Override
    public void notifyConfigChanged() {
    }

    @Override
    public boolean isManaged() {
        return false;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isInitializing() {
        return false;
    }

    @Override
    public boolean isGood() {
        return true;
    }

    @Override
    public Set<String> getConfiguredHosts() {
        return Collections.emptySet();
    }

    @Override
    public boolean addHosts(Collection<String> hosts) {
        return false;
    }

    @Override
    public void addProxiedHost(String ip, boolean ipv6, long expiry) {
    }

    @Override
    public boolean isProxied(String ip) {
        return false;
    }

    @Override
    public void removeHosts(Collection<String> hosts) {
    }

    @Override
    public String getAuthToken() throws NotFoundException {
        throw new NotFoundException("no authentication");
    }

    @Override
    public boolean isHealthy() {
        return true;
    }

    @Override
    public void setState(ProxyState state) {
    }

    @Override
    public void setConfig(MoboConfigBase config) {
    }

    @Override
    public CaptureRulesConfig getCaptureRulesConfig() throws NotFoundException {
        throw new NotFoundException("no capture rules");
    }

    @Override
    public DnsCaptureConfig getDnsCaptureConfig() throws NotFoundException {
        throw new NotFoundException("no DNS capture");
    }

    @Override
    public OpenVpnServersConfig getOpenVpnServersConfig() throws NotFoundException {
        throw new NotFoundException("no OpenVPN servers");
    }

    @Override
    public OutsideProtocolConfig getOutsideProtocolConfig(OutsideProtocolConfig.OutsideProtocol protocol)
            throws NotFoundException {
        throw new NotFoundException("no outside protocol");
    }

    @Override
    public void setDnsStatus(DnsStatus status) {
    }

    @Override
    public void setProxies(Set<String> ips) {
    }
}
