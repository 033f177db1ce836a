package app.problemreport;

/**
 * Something told when the service's state or configuration changed: the cache service itself
 * (CacheService2 extends it), handed to the VPN manager as its connection handler and passed
 * along as the message of a provider's sendMessage and a manager's reloadConfig.
 */
public interface ConfigChangeEvent {
    void notifyStateChanged();
}
