/*
 * Shows the developer settings screen. launch opens it with an explicit intent, and onCreate sets
 * the title and places a DevOptionsFragment in the container. The presenter is built around the
 * injected feature flags. The nested fragment reuses SettingsFragment with developer entries
 * forced on, and its Chrome override is read from the global config.
 */
package com.velledex.cacheengine.app.main.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velledex.cacheengine.AppComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.app.main.base.BaseToolbarActivity;
import com.velledex.common.config.MoboConfigInstance;

import app.settings2.SettingsFragment;

import javax.inject.Inject;
import more.DevOptionsPresenter;
import more.DevOptionsView;

import app.core.PreferenceApi;

import app.resources3.IdRes;
import app.resources3.LayoutRes;
import app.resources3.StringIds;

/**
 * Activity for developer options.
 */
public class DevOptionsActivity extends BaseToolbarActivity<DevOptionsView, DevOptionsPresenter> implements DevOptionsView {

    /**
     * Set by injectDependencies through the app component and handed to the presenter in
     * createPresenter, so the presenter gets null unless injection has already run.
     */
    @Inject
    public PreferenceApi featureFlags;

    // ---------------------------------
    // STATIC MEANS
    // ---------------------------------

    /**
     * Launches the Activity.
     *
     * @param activity the calling activity
     */
    public static void launch(Activity activity) {
        // An explicit intent naming this class, so the screen opens without any intent filter.
        activity.startActivity(new Intent(activity, DevOptionsActivity.class));
    }

    // ---------------------------------
    // ANDROID SPECIFIC
    // ---------------------------------

    @Override
    public int getLayoutId() {
        return LayoutRes.activity_title_and_fragment;
    }

    /**
     * Sets up the DI component.
     */
    @Override
    public void injectDependencies() {
        ((AppComponent) ComponentProvider.INSTANCE.getHolder(getApplicationContext()).getComponent()).inject(DevOptionsActivity.this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(StringIds.pref_developer_settings);
        // replace rather than add removes any fragment already in the container, so a recreated
        // activity does not stack a second copy. This goes through the platform fragment manager,
        // not the support one.
        getFragmentManager().beginTransaction().replace(IdRes.container, new DevOptionsFragment()).commit();
    }

    // ----------------------------
    // MVP COMPONENT
    // ----------------------------

    @Override
    public DevOptionsPresenter createPresenter() {
        // The presenter holds the same flags instance that was injected into this activity.
        return new DevOptionsPresenter(featureFlags);
    }

    @Override
    public void showClientIpError() {
        // A short toast is the only feedback the presenter gets for a client IP error.
        Toast.makeText(this, StringIds.true_client_ip_error, Toast.LENGTH_SHORT).show();
    }

    public static class DevOptionsFragment extends SettingsFragment {

        @Override
        public boolean shouldShowDevOptions() {
            // Always true, so the shared settings screen includes its developer entries here.
            return true;
        }

        @Override
        public boolean isChromeDcpOverride() {
            // Looked up from the current global config on each call, not cached, so a config
            // change shows on the next query.
            return MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching();
        }
    }
}
