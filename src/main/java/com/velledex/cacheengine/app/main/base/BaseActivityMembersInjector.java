/*
 * Assigns the three injected dependencies of a BaseActivity directly to its package-private
 * fields, which requires this class to be in the same package. Each setter overwrites its field
 * unconditionally, including with null.
 */
package com.velledex.cacheengine.app.main.base;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.posture.PostureChecker;

import dagger.MembersInjector;

import app.core.PreferenceApi;

/**
 * Static setters Dagger uses to fill the injected fields of {@link BaseActivity}.
 */
public abstract class BaseActivityMembersInjector implements MembersInjector {
    public static void injectDevicePosture(BaseActivity baseActivity, PostureChecker monitor) {
        baseActivity.devicePosture = monitor;
    }

    public static void injectMelvinorSharedPrefsApi(BaseActivity baseActivity, PreferenceApi prefsApi) {
        baseActivity.melvinorSharedPrefsApi = prefsApi;
    }

    public static void injectUiHelper(BaseActivity baseActivity, UiHelper uiHelper) {
        baseActivity.uiHelper = uiHelper;
    }
}
