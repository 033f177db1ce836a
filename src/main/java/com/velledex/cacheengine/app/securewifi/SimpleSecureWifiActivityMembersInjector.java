/*
 * Sets the activity's three @Inject fields through one static method per field. Each method writes
 * the given object straight into the protected field, which this class can reach because it shares
 * the activity's package.
 */
package com.velledex.cacheengine.app.securewifi;

import dagger.MembersInjector;

import app.cache2.DcpCacheState;
import app.cache3.CacheSettings;
import app.problemreport.AutoSecureController;

@SuppressWarnings("all")
public abstract class SimpleSecureWifiActivityMembersInjector implements MembersInjector<SimpleSecureWifiActivity> {
  @SuppressWarnings("all")
  public static void injectCacheEngineContext(SimpleSecureWifiActivity instance,
      DcpCacheState cacheEngineContext) {
    instance.cacheEngineContext = cacheEngineContext;
  }

  @SuppressWarnings("all")
  public static void injectManualProtectionManager(SimpleSecureWifiActivity instance,
      AutoSecureController manualProtectionManager) {
    instance.manualProtectionManager = manualProtectionManager;
  }

  @SuppressWarnings("all")
  public static void injectSsidPreferences(SimpleSecureWifiActivity instance,
      CacheSettings ssidPreferences) {
    instance.ssidPreferences = ssidPreferences;
  }
}
