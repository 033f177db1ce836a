package app.dcp;

import com.velledex.common.config.DataCompressionProxyManager;

import app.accounts.VpnManager;
import app.cache2.DcpCacheState;
import app.cache3.CacheSettings;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import app.problemreport.Lifecycle;
import vpn.auth.EventBus2;

/**
 * Runs the proxy accessibility test with cache and VPN collaborators; it registers itself as the
 * listener's writer during construction, so the listener holds a reference before the constructor
 * returns.
 */
public class DcpTestTask extends DcpConfigSync implements Lifecycle {

  public final ProxyTestState testState;
  public final ProxyListener listener;
  public final CacheSettings settings2;
  public final VpnManager callback;

  public DcpTestTask(DcpCacheState stateManager2, PreferenceApi prefs, DataCompressionProxyManager dcpManager,
                     ConnectionManager dcpContext, CacheSettings settingsManager2, ProxyTestState state,
                     ProxyListener proxyListener, EventBus2 bus, VpnManager tracker) {
    super(stateManager2, prefs, dcpManager, dcpContext, bus);
    testState = state;
    listener = proxyListener;
    settings2 = settingsManager2;
    callback = tracker;
    proxyListener.registerWriter(this);
  }

  /**
   * Each call builds a fresh DcpAccessibilityTest, so no state carries over between test runs.
   */
  @Override public void start(boolean clearState, boolean async) {
    new DcpAccessibilityTest(settings, prefs, testState, listener, dcpManager, dcpContext, clearState,
        settings2.getCallback(), callback).start(clearState, async);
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
