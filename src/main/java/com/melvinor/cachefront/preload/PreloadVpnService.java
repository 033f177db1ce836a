/*
 * Extends the VPN cache service for the preload build. It resets notification state when the
 * service state becomes 1, and opens the PreloadSettings screen when no VPN preference is stored.
 * It records a revoked VPN in the shared preferences, and starts a server retry service when the
 * AOID preference changes before the purchase state is known. Config callbacks and commands go to
 * the static helpers a.q and a.e1, together with this service's fields. callSuperCallback and
 * callSuperOnCommand give callers a way to reach the parent implementations that the overrides
 * here replace.
 */
package com.melvinor.cachefront.preload;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.MelvinorPreference;

import app.client.core.common.CommandHelper;
import app.engine.service.ServiceStarter;
import app.engine.util.SimpleCallback;

public class PreloadVpnService extends VpnCacheService {
    public CommandHelper commandHelper = new CommandHelper();

    public 
    void resetPreloadState() {
        // Clears the shown flags on this service and on ServiceManager, then cancels the
        // notifications with ids 3 and 2.
        wifiPrivacyNotificationShown = false;

        ServiceManager.notificationShown = false;
        ServiceManager.cancelNotification(getApplicationContext(), 3);
        ServiceManager.cancelNotification(getApplicationContext(), 2);
    }

    public 
    void callSuperCallback(MoboConfig moboConfig) {
        // Calls the parent callback directly, bypassing the override below.
        super.callback(moboConfig);
    }

    public 
    void callSuperOnCommand(Context context, int arg1, int arg2, String serviceName) {
        super.onCommand( context,  arg1,  arg2,  serviceName);
    }

    @Override
    public 
    void doOnWifiPrivacychanged(boolean wifiPrivacy) {

    }

    @Override
    public 
    SimpleCallback<MoboConfig> getSimpleCallbackAPI() {
        // Returns this service itself, so a delivered config reaches the callback override below.
        return this;
    }

    @Override
    public 
    void callback(MoboConfig moboConfig) {
        // Hands the config to a.q together with this service's preferences, client context,
        // optimization level and logger, instead of the parent handling it.
        f.c.a.b.d.m.r.a.q(moboConfig, this, moboSharedPrefs, clientContext, effectiveOptimizationLevel, BaseVpnCacheService.LOGGER);
    }

    @Override
    public 
    void doDcpAccessibleNotification(boolean isDcpAccessible) {

    }

    @Override
    public 
    void handleState() {
        // Only state 1 triggers the reset; any other state leaves the notifications as they are.
        if ( state == 1 ) {
            resetPreloadState();
        }
    }

    @Override
    public 
    boolean isStartActivity() {
        // When the VPN preference key has no stored value, the default false opens PreloadSettings
        // and the method returns true. Reorder-to-front reuses a running settings activity, and
        // new-task is needed to start an activity from a service context.
        if ( !moboSharedPrefs.getBoolean(getPrefHasVpn(), false) ) {
            Intent i = new Intent(getApplicationContext(),PreloadSettings.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }

        return false;
    }

    @Override
    public 
    void onCommand(Context context, int arg1, int arg2, String serviceName) {
        // Routes the command, with the VPN service type and the shared state fields, to a.e1
        // rather than to the parent.
        f.c.a.b.d.m.r.a.e1(context, arg1, arg2, serviceName, this, BaseVpnCacheService.LOGGER, moboSharedPrefs, cacheEngineContext, ssidPrefs, commandHelper, state, ServiceType.VPN, clientContext, serviceManagerState);
    }

    @Override
    public 
    void onRevokeImpl() {
        // The parent revoke handling runs first, then the revoked flag is stored.
        super.onRevokeImpl();

        moboSharedPrefs.putBoolean(MelvinorPreference.VPN_REVOKED, true);
    }

    @Override
    public 
    void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefKey) {
        // The parent handles every key before the AOID check here.
        super.onSharedPreferenceChanged(sharedPreferences, prefKey);

        if ( prefKey.equalsIgnoreCase(MelvinorPreference.AOID.getKey())  ) {
            // retry the server sync while the purchase state is not yet known
            if ( !moboSharedPrefs.isFlagSet(MelvinorPreference.PURCHASE_TO_MMC_STATE_KNOWN) ) {
                Intent service = new Intent(this, SecureWifiRetryServerIntentService.class);
                // Starts SecureWifiRetryServerIntentService through ServiceStarter with the
                // platform restrictions and client context, passing false as the last argument.
                ServiceStarter.startService(getApplicationContext(),
                        service,
                        platformRestrictions,
                        clientContext,
                        false);
            }
        }
    }
}
