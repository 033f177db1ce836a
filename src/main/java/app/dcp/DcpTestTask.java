/*
 * Starts proxy accessibility tests for a DcpConfigSync. Each start builds a new
 * DcpAccessibilityTest from the inherited settings, prefs, dcpManager and dcpContext, plus the
 * state, listener and tracker passed in here. The constructor registers this task as the
 * listener's writer.
 */
package app.dcp;

import com.velledex.common.config.DataCompressionProxyManager;

import app.accounts.VpnManager;
import app.cache2.DcpCacheState;
import app.cache3.CacheSettings;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import app.problemreport.Lifecycle;
import vpn.auth.EventBus2;

public class DcpTestTask extends DcpConfigSync implements Lifecycle {

  public final ProxyTestState testState;
  public final ProxyListener listener;
  public final CacheSettings cacheSettings;
  public final VpnManager callback;

  public DcpTestTask(DcpCacheState cacheState, PreferenceApi prefs, DataCompressionProxyManager dcpManager,
                     ConnectionManager dcpContext, CacheSettings cacheSettings, ProxyTestState state,
                     ProxyListener proxyListener, EventBus2 bus, VpnManager tracker) {
    super(cacheState, prefs, dcpManager, dcpContext, bus);
    testState = state;
    listener = proxyListener;
    this.cacheSettings = cacheSettings;
    callback = tracker;
    proxyListener.registerWriter(this);
  }

  @Override public void start(boolean clearState, boolean async) {
    // clearState is passed both as callbackEnabled and as start's first flag, and async as the
    // second, so async true schedules the test on TaskScheduler.
    new DcpAccessibilityTest(settings, prefs, testState, listener, dcpManager, dcpContext, clearState,
        cacheSettings.getCallback(), callback).start(clearState, async);
  }

  /**
   * The device's idle state changed: when it wakes up (not idle, interactive) the proxy is tested
   * again, keeping what is known until the test reports.
   */
  @Override public void onStateChanged(boolean idle, boolean interactive) {
    if (!idle && interactive) {
      start(false, true);
    }
  }
}
