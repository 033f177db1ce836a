/*
 * Dagger-style static setter that stores the given UiHelper in the uiHelper field of
 * SettingsActivity.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cacheengine.manager.UiHelper;

import dagger.MembersInjector;

public abstract class SettingsActivityInjector implements MembersInjector<SettingsActivity> {
    public static void injectUiHelper(SettingsActivity instance, UiHelper cfg) {
        instance.uiHelper = cfg;
    }
}
