/*
 * Callback pair that ConfigUpdateNotifier invokes for a named config update and for an
 * inside-config change.
 */
package com.velledex.common.config;

public interface ConfigUpdateListenerAPI {
    public void onUpdatedConfig(String configName, MoboConfigBase moboConfig);

    public void onInsideConfigChanged();

}
