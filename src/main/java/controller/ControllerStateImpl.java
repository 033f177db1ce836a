package controller;

import com.velledex.cacheengine.manager.CacheService2;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The service state kept in memory: uninitialized until the service reports.
 */
@Singleton
public class ControllerStateImpl implements ControllerState {
    private volatile CacheService2.ServiceState2 state = CacheService2.ServiceState2.UNINITIALIZED;

    @Inject
    public ControllerStateImpl() {
    }

    @Override
    public CacheService2.ServiceState2 getState() {
        return state;
    }

    @Override
    public void setState(CacheService2.ServiceState2 state) {
        this.state = state == null ? CacheService2.ServiceState2.UNINITIALIZED : state;
    }

    @Override
    public boolean isRunning() {
        return state == CacheService2.ServiceState2.STARTED;
    }
}
