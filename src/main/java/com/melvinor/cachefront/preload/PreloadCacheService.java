/*
 * Specializes CacheService for proxy mode: command handling and both configuration callbacks
 * forward to static methods of f.c.a.b.d.m.r.a together with the inherited state.
 * invokeSuperCallback and invokeSuperOnCommand expose the base implementations that these
 * overrides replace. A change to the AOID preference starts SecureWifiRetryServerIntentService
 * unless PURCHASE_TO_MMC_STATE_KNOWN is set. The proxy manager and Wi-Fi-down activity classes are
 * fixed here.
 */
package com.melvinor.cachefront.preload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiDownNotificationActivity;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;

import app.engine.service.ServiceStarter;
import app.secure.preload.internal.CacheServiceHelper;

public class PreloadCacheService extends CacheService {

    public CacheServiceHelper cacheHelper;

    public PreloadCacheService() {
        super();
        // Each service instance gets its own CacheServiceHelper, created before onCommand can pass
        // it on.
        this.cacheHelper = new CacheServiceHelper();
    }

    @Override
    public void onCommand(Context context, int intentproxyPort, int callerpid, String cmd) {
        // ServiceType.PROXY is passed explicitly rather than read from serviceTypeHelper.
        f.c.a.b.d.m.r.a.e1(context, intentproxyPort, callerpid, cmd, this,
                CacheService.LOG,
                preferences, cacheManager, proxyState, cacheHelper,
                connectivityMonitor, ServiceType.PROXY, serviceTypeHelper, restartTracker);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes to the AOID key, compared case-insensitively, are acted on; every other key
        // is ignored.
        if(key.equalsIgnoreCase(MelvinorPreference.AOID.getKey())) {
            boolean mmcStateKnown = preferences.getBoolean(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN);
            if(!mmcStateKnown) {
                Intent secureWifiIntent = new Intent(this, SecureWifiRetryServerIntentService.class);
                // Started through ServiceStarter with the application context and the false flag,
                // as ActivateMe also does.
                ServiceStarter.start(getApplicationContext(), secureWifiIntent, serviceScheduler, serviceTypeHelper, false);
            }
        }
    }

    /**
     * Kept because callback and onCommand are overridden in this class, which hides the base
     * implementations from outside callers.
     */
    public void invokeSuperCallback(MoboConfig config) {
        super.callback(config);
    }

    public void invokeSuperOnCommand(Context context, int intentproxyPort, int callerpid, String cmd) {
        super.onCommand(context, intentproxyPort, callerpid, cmd);
    }

    @Override
    public void callback(MoboConfig config) {
        f.c.a.b.d.m.r.a.q(config, this, preferences, serviceTypeHelper, configUpdater, CacheService.LOG);
    }

    @Override
    public void callback(Object config) {
        // The Object overload casts to MoboConfig, so any other type throws ClassCastException;
        // otherwise both overloads forward identically.
        f.c.a.b.d.m.r.a.q((MoboConfig)config, this, preferences, serviceTypeHelper, configUpdater, CacheService.LOG);
    }

    @Override
    public Class<?> getProxyManagerClass() {
        return PreloadProxyManager.class;
    }

    @Override
    public Class<?> getSecureWifiDownActivityClass() {
        return SecureWifiDownNotificationActivity.class;
    }
}
