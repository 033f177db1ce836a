package app.dcp;

import com.velledex.common.config.DataCompressionProxyManager;

import app.cache2.DcpCacheState;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import vpn.auth.EventBus2;

/**
 * Base of the data compression proxy test launcher (DcpTestTask): holds what the test reads the
 * proxy configuration from (the cache state's slot, the settings, the proxy manager, the
 * connection manager) and the analytics sink.
 */
public abstract class DcpConfigSync implements DcpTest, TestStartable {

    public final DcpCacheState settings;
    public final PreferenceApi prefs;
    public final DataCompressionProxyManager dcpManager;
    public final ConnectionManager dcpContext;
    public final EventBus2 bus;

    public DcpConfigSync(DcpCacheState settings, PreferenceApi prefs, DataCompressionProxyManager dcpManager,
                         ConnectionManager dcpContext, EventBus2 bus) {
        this.settings = settings;
        this.prefs = prefs;
        this.dcpManager = dcpManager;
        this.dcpContext = dcpContext;
        this.bus = bus;
    }

    @Override
    public abstract void start(boolean clearState, boolean async);
}
