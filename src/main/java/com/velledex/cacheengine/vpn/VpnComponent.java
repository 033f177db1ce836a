package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.CacheModule;
import com.velledex.cacheengine.ProviderInjector;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;

import javax.inject.Singleton;

import app.settings2.SurveyFragment;
import client.ClientContext;
import dagger.Component;

/**
 * The VPN app's Dagger graph: the engine's module (CacheModule, created by
 * CacheInitializer.initModule) plus the app's VpnModule. VpnApplication.onAppReady builds it through
 * the generated DaggerVpnComponent, hands it to CacheInitializer.initComponent, and returns it from
 * getComponent(), where screens, services and receivers cast it to the interface they inject through
 * (CacheComponent, AppComponent, ProviderInjector, or this one).
 */
@Singleton
@Component(modules = {CacheModule.class, VpnModule.class})
public interface VpnComponent extends CacheComponent, AppComponent, ProviderInjector {

    void inject(BaseVpnCacheService service);

    void inject(VpnCacheService service);

    void inject(VpnServiceManager manager);

    void inject(VpnPromptActivity activity);

    void inject(VpnSetupWizardActivity activity);

    void inject(VpnMainMoboActivity activity);

    void inject(GpsSettingsPromptActivity activity);

    void inject(SurveyFragment fragment);

    /** The app as the engine's client (VpnModule.provideClientContext). */
    ClientContext providerInjector();

    @Component.Builder
    interface Builder {
        /** The engine's module, built by CacheInitializer.initModule. */
        Builder appComponent(CacheModule module);

        Builder vpnModule(VpnModule module);

        VpnComponent build();
    }
}
