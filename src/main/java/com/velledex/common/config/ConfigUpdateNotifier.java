/*
 * Keeps a lock-guarded list of ConfigUpdateListenerAPI callbacks and delivers each notification to
 * a snapshot of that list.
 */
package com.velledex.common.config;

import java.util.ArrayList;
import java.util.List;

public class ConfigUpdateNotifier implements ConfigUpdateNotifierAPI {
  /**
   * Duplicates and nulls can be added; remove drops one occurrence, and null entries are skipped
   * when notifying.
   */
  private final List<ConfigUpdateListenerAPI> listeners = new ArrayList<>();

  /**
   * Copies under the lock so that callbacks run without holding it; a listener added or removed
   * during a notification affects only later notifications.
   */
  private List<ConfigUpdateListenerAPI> copyListeners() {
    synchronized (listeners) {
      return new ArrayList<>(listeners);
    }
  }

  @Override
  public void addConfigUpdateListenerAPI(ConfigUpdateListenerAPI listener) {
    synchronized (listeners) {
      listeners.add(listener);
    }
  }

  @Override
  public void notifyListeners(String configName, MoboConfigBase config) {
    List<ConfigUpdateListenerAPI> list = copyListeners();

    for (ConfigUpdateListenerAPI listener : list) {

      if (listener == null) {
        continue;
      }

      listener.onUpdatedConfig(configName, config);
    }
  }

  @Override
  public void notifyListenersInsideConfigChanged() {
    List<ConfigUpdateListenerAPI> list = copyListeners();

    for (ConfigUpdateListenerAPI listener : list) {

      if (listener == null) {
        continue;
      }

      listener.onInsideConfigChanged();
    }
  }

  @Override
  public void removeConfigUpdateListenerAPI(ConfigUpdateListenerAPI listener) {
    synchronized (listeners) {
      listeners.remove(listener);
    }
  }
}
