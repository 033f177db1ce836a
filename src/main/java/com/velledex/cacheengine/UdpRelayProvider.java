package com.velledex.cacheengine;

import javax.inject.Inject;

import app.dcp.UidResolverApi;

/**
 * Provides the resolver of connections to apps that the per-app statistics use
 * (CacheEngineModule.provideProcReaderAPI switches it with the STATS_BY_APP preference).
 */
public class UdpRelayProvider {

    @Inject
    public UdpRelayProvider() {
    }

    /** A new resolver over the kernel's socket tables. */
    public UidResolverApi get() {
        return new ProcNetUidResolver();
    }
}
