package app.data;

/**
 * The gateway configuration source of the engine (CacheEngineModule.provideGatewayConfig), from
 * which the statistics and usage stores are built.
 */
public interface DataSourceApi {
}
