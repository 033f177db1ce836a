package controller;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.problemreport.ProxyController;

/**
 * The engine's proxy service controller: enabled by reset when the engine starts, disabled on
 * boot and shutdown until the next reset; it remembers the last network state and the reason of the
 * last change so that the service re-applies the proxy with them.
 */
@Singleton
public class ProxyControllerImpl implements ProxyController {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProxyControllerImpl.class.getSimpleName());

    private volatile boolean enabled;
    private volatile Object networkState;
    private volatile String lastChange;

    @Inject
    public ProxyControllerImpl() {
    }

    @Override
    public synchronized void reset() {
        enabled = true;
        networkState = null;
        lastChange = null;
        LOG.debug("proxy controller reset");
    }

    @Override
    public synchronized void notifyChange(String reason) {
        lastChange = reason;
        LOG.info("proxy change: {} (enabled={})", reason, enabled);
    }

    @Override
    public synchronized void onNetworkChanged(Object networkState) {
        this.networkState = networkState;
        notifyChange("network");
    }

    @Override
    public synchronized void disable() {
        enabled = false;
        LOG.warn("proxy disabled");
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public Object getNetworkState() {
        return networkState;
    }
}
