package controller;

import com.velledex.cacheengine.manager.CacheService2;

/**
 * The state of the engine's service as the controllers see it (the cache watcher): the engine's
 * command listener and the shared-state source read it to know whether the service runs.
 */
public interface ControllerState {

    CacheService2.ServiceState2 getState();

    void setState(CacheService2.ServiceState2 state);

    /** Whether the service is started. */
    boolean isRunning();
}
