/*
 * Assigns the three injected dependencies of a BaseMvpFragment directly to its public fields. Each
 * setter overwrites its field unconditionally, including with null; getPresenter reads two of
 * these fields, so they must be set first.
 */
package com.velledex.cacheengine.app.main.base;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.posture.PostureChecker;

import dagger.MembersInjector;

import app.core.PreferenceApi;

/**
 * Static setters Dagger uses to fill the dependency fields of {@link BaseMvpFragment}.
 */
public abstract class BaseMvpFragmentMembersInjector implements MembersInjector {
    public static void injectDevicePosture(BaseMvpFragment baseMvpFragment, PostureChecker monitor) {
        baseMvpFragment.devicePosture = monitor;
    }

    public static void injectMelvinorSharedPrefsApi(BaseMvpFragment baseMvpFragment, PreferenceApi api) {
        baseMvpFragment.melvinorSharedPrefsApi = api;
    }

    public static void injectUiHelper(BaseMvpFragment baseMvpFragment, UiHelper uiHelper) {
        baseMvpFragment.uiHelper = uiHelper;
    }
}
