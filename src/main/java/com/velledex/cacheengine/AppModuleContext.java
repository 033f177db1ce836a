package com.velledex.cacheengine;

import android.content.Context;

/**
 * The application-level context the cache engine runs in. CacheInitializer registers it with
 * {@link ComponentProvider#setContext} while the application starts; code running later reaches the
 * application context through {@link ComponentProvider#getContext}.
 */
public interface AppModuleContext {

    Context getApplicationContext();
}
