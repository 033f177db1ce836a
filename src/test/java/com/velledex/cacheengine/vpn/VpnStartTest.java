package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.R;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;

/** The program's start: VpnApplication's start path, the launcher screen, and the start's branches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class VpnStartTest {

    /** The start reads the program's own configuration (an earlier test of this process may have set another). */
    @BeforeClass
    public static void programConfiguration() {
        MoboConfigInstance.setMoboConfig(null);
    }

    private static VpnApplication app() {
        return (VpnApplication) RuntimeEnvironment.getApplication();
    }

    private static Intent launcherIntent() {
        VpnApplication app = app();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** The application boots through its own start path and the manifest's launcher shows the main screen. */
    @Test
    public void appBootsAndLauncherShowsMainScreen() {
        VpnApplication app = app();
        assertNotNull("onAppReady built the graph", app.getComponent());
        assertNotNull(CacheInitializer.cacheModule);

        Intent launch = launcherIntent();
        assertEquals(VpnMainMoboActivity.class.getName(), launch.getComponent().getClassName());
        VpnMainMoboActivity activity = Robolectric.buildActivity(VpnMainMoboActivity.class, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.bottom_navigation));
    }

    /** First run: the installed version is stored, no previous version. */
    @Test
    public void firstRunStoresVersion() throws Exception {
        SharedPreferences prefs = CacheInitializer.getSharedPreferences(app());
        prefs.edit().remove(PrefKey.APP_VERSION.getKey()).remove(PrefKey.PREVIOUS_APP_VERSION.getKey()).commit();

        CacheInitializer.cacheModule = null;
        CacheInitializer.initApplicationEnd(app(), null);

        assertEquals(installedVersion(), prefs.getString(PrefKey.APP_VERSION.getKey(), null));
        assertNull(prefs.getString(PrefKey.PREVIOUS_APP_VERSION.getKey(), null));
    }

    /** Upgrade: the version stored by the older install becomes the previous version. */
    @Test
    public void upgradeKeepsPreviousVersion() throws Exception {
        SharedPreferences prefs = CacheInitializer.getSharedPreferences(app());
        prefs.edit().putString(PrefKey.APP_VERSION.getKey(), "0.0.1").commit();

        CacheInitializer.cacheModule = null;
        CacheInitializer.initApplicationEnd(app(), null);

        assertEquals("0.0.1", prefs.getString(PrefKey.PREVIOUS_APP_VERSION.getKey(), null));
        assertEquals(installedVersion(), prefs.getString(PrefKey.APP_VERSION.getKey(), null));
    }

    /** A configured setup wizard that is not finished: the launcher hands over to the wizard. */
    @Test
    public void unfinishedSetupWizardOpensWizard() {
        SetupWizardConfig wizard = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        Map<String, SetupStepConfig> saved = wizard.getSteps();
        try {
            SetupStepConfig step = new SetupStepConfig();
            step.setAction(SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.name());
            Map<String, SetupStepConfig> steps = new LinkedHashMap<>();
            steps.put("vpn", step);
            wizard.setSteps(steps);

            PreferenceApi prefs = app().vpnComponent.getPreferences();
            prefs.putBoolean(PrefKey.IS_SUPPORTED_VERSION, true);
            prefs.putBoolean(PrefKey.UPGRADE_REQUIRED, false);
            prefs.putBoolean(PrefKey.MMC_CLIENT_DISABLED, false);

            VpnMainMoboActivity activity = Robolectric.buildActivity(VpnMainMoboActivity.class, launcherIntent())
                    .setup().get();
            // the launcher goes on after its splash screen
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));

            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            assertNotNull(next);
            assertEquals(VpnSetupWizardActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            wizard.setSteps(saved);
        }
    }

    private static String installedVersion() throws Exception {
        return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
    }
}
