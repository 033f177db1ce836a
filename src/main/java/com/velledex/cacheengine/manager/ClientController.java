/*
 * Declares how the rest of the app drives a client engine. `initialize` takes settings, a config
 * provider, success and error callbacks and a try count. The caller can then start, stop and query
 * the state, pass network events, toggle enablement, reapply settings and read the version.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfig;

import app.core.engine.client.ClientSettings;
import app.core.engine.client.ClientState;
import app.core.util.Callback;

public interface ClientController {
    public enum NetworkEvent {
        DISABLE_IPV6,
        REFRESH_DNS
    }

    boolean initialize(ClientSettings preferences, Callback<MoboConfig> moboConfigProvider, Callback<Void> onInitializationComplete, Callback<InitializationException> onInitializationError, int tries);
    void start();
    void stop();
    ClientState getState();
    void onNetworkEvent(NetworkEvent event);
    void setEnabled(boolean enabled);
    void applyPreferences(ClientSettings preferences);
    String getClientVersion();
}
