package app.dns2;

import java.util.Set;

import app.problemreport.ConfigChangeEvent;

/**
 * The engine's authenticator API (ProxyHostManager and its subclasses: the default, DCP and
 * ETP-lite authenticators): what the authenticated proxies and the auth providers keep of the
 * tunnel's session on top of the account state (ManagedAccountBase): the addresses whose traffic is
 * intercepted (block pages) and proxied, and the health of its DNS. The callers' names for the
 * account state's own operations are kept as defaults over it.
 */
public interface ProxyApi extends ManagedAccountBase {

    /** The DNS of the proxy answered ({@link DnsStatus#GOOD}) or failed. */
    void setDnsStatus(DnsStatus status);

    /** Replaces the proxied addresses with {@code ips} (those not in it are forgotten). */
    void setProxies(Set<String> ips);

    /** Whether the authenticator is there for the user (its settings are shown). */
    default boolean isAvailable() {
        return isReady();
    }

    /** Whether the user may switch it (a managed configuration may not be). */
    default boolean isUserControllable() {
        return !isManaged();
    }

    default void sendMessage(ConfigChangeEvent message) {
        reloadConfig(message);
    }

    /** The user's overrides of the configuration changed. */
    default void onOverridesChanged() {
        notifyConfigChanged();
    }

    default Set<String> getInterceptIps() {
        return getConfiguredHosts();
    }

    default void addInterceptIps(Set<String> ips) {
        addHosts(ips);
    }

    default void removeInterceptIps(Set<String> ips) {
        removeHosts(ips);
    }
}
