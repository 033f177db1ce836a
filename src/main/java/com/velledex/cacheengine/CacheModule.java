package com.velledex.cacheengine;

import android.content.Context;

import dagger.Module;

/**
 * The application's module of the object graph: CacheEngineModule's providers over the application
 * context and the SharedPreferences factory. CacheInitializer creates it once the configuration is
 * loaded; VpnApplication hands it to the Dagger component (DaggerVpnComponent.builder().appComponent(...)),
 * which lists this class, so the @Provides methods it inherits are the graph's.
 */
@Module
public class CacheModule extends CacheEngineModule {

    public CacheModule(Context appContext, VpnComponent sharedPrefsFactory) {
        super(appContext, sharedPrefsFactory);
    }
}
