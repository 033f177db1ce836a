/*
 * Provides a static helper that writes the injected ProxyTracker straight into a
 * SimpleWifiBoostActivity's pathManager field.
 */
package com.velledex.cacheengine.app.wifiboost;

import dagger.MembersInjector;

import app.dcp.ProxyTracker;

public abstract class SimpleWifiBoostActivityInjector implements MembersInjector<SimpleWifiBoostActivity> {
    public static void injectPathManager(final SimpleWifiBoostActivity instance, final ProxyTracker pathManager) {
        instance.pathManager = pathManager;
    }
}
