package app.agent;

/**
 * The engine's usage statistics store (CacheEngineModule.provideUsageStatistics), handed to the
 * VPN manager.
 */
public interface GetDatTask {
}
