/*
 * Base preference screen that injects dependencies, sets the settings layout and, on a fresh
 * start, adds the fragment returned by the subclass into the container.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.UiHelper;

import javax.inject.Inject;

import app.resources3.IdRes;
import app.resources3.LayoutRes;

public abstract class SettingsActivity extends PreferenceActivity {

    @Inject
    protected UiHelper uiHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppComponent) ComponentProvider.INSTANCE.from(getApplicationContext()).getComponent()).inject(this);
        setContentView(LayoutRes.settings);
        FragmentManager fragmentManager = getFragmentManager();

        // After recreation the fragment manager restores the fragment added earlier, so adding it
        // again would create a duplicate.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(IdRes.fragment_container, getFragment(), "settingsfragment1")
                    .commit();
        }

    }

    /**
     * Called only on a fresh creation; each call should return a new fragment instance.
     */
    public abstract Fragment getFragment();

}
