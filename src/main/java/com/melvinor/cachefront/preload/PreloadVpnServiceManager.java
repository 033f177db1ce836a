/*
 * Preload variant of the VPN service manager. On enable it migrates settings, applies the
 * optimization level and stores ENABLED as true, all before the parent enable runs. On upgrade it
 * lets PreloadServiceManager handle the change first. Before each broadcast it injects its
 * dependencies from the app component.
 */
package com.melvinor.cachefront.preload;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.velledex.utilities.MelvinorPreference;

import app.client.core.common.AppComponent;
import app.engine.settings.migration.SettingsMigrator;
import app.engine.util.DataStore;

public 
class PreloadVpnServiceManager extends VpnServiceManager {

    @Override
    public 
    void enable(Context context) {
        // The fields are read into locals once and shared by both helper calls.
        SettingsMigrator settingsMigrator = this.settingsMigrator;
        DataStore dataStore = this.dataStore;

        PreloadServiceManager.migrateSettings(context, settingsMigrator, dataStore, resources);
        PreloadServiceManager.applyOptimizationLevel(context, settingsMigrator, dataStore);
        // ENABLED is written only after migration and the optimization level are applied, and
        // before the parent enable.
        dataStore.putBoolean(MelvinorPreference.ENABLED, true);
        super.enable(context);
    }

    @Override
    public void onUpgrade(Context context) {
        SettingsMigrator settingsMigrator = this.settingsMigrator;
        DataStore dataStore = this.dataStore;

        PreloadServiceManager.handleUpgrade(context, settingsMigrator, dataStore, resources);
        super.onUpgrade(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ((AppComponent)MelvinorContextRegistry.INSTANCE.getMelvinorContext(context.getApplicationContext()).getComponent()).inject(this);
        super.onReceive(context, intent);
    }

    @Override
    public boolean isPreload() {
        // Always reports preload mode.
        return true;
    }
}
