/*
 * Registration and broadcast contract for config-change listeners; ConfigUpdateNotifier implements
 * it with snapshot-based delivery.
 */
package com.velledex.common.config;

public interface ConfigUpdateNotifierAPI {
    public void addConfigUpdateListenerAPI(ConfigUpdateListenerAPI listenerAPI);
    public void notifyListeners(String configName,MoboConfigBase moboConfig);
    public void notifyListenersInsideConfigChanged();
    public void removeConfigUpdateListenerAPI(ConfigUpdateListenerAPI listenerAPI);

}
