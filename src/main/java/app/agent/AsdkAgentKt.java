package app.agent;

/**
 * The engine's statistics collector (CacheEngineModule.provideStatsCollector), handed to the
 * reporter and the VPN manager.
 */
public interface AsdkAgentKt {
}
