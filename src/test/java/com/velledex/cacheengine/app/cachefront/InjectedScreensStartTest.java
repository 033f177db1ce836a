package com.velledex.cacheengine.app.cachefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.cacheengine.widget.CacheFrontButton;
import com.velledex.common.config.MoboConfigInstance;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import app.cache2.NetworkStateTracker;
import app.resources3.IdRes;

/**
 * From the launcher, a build set to the older home screen opens it; its menu opens Help. Both screens, and the home
 * screen's presenter, have the fields the graph injects; the home screen's tile titles stand out from the tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class InjectedScreensStartTest {

    @Test
    public void theOlderHomeScreenAndHelpGetTheirInjectedFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MoboConfigInstance.get().getGlobal().getFeatureUI().setShowOldUi(true); // a build set to the older home screen
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        VpnMainMoboActivity launcher = Robolectric.buildActivity(VpnMainMoboActivity.class, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Intent toHome = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(VpnSimpleCacheFrontActivity.class.getName(), toHome.getComponent().getClassName());
        VpnSimpleCacheFrontActivity home = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, toHome).setup().get();
        CacheFrontPresenter presenter = home.presenter;
        for (Object field : new Object[] {presenter.eventBus, presenter.featureStore, presenter.featureFlags,
                presenter.trialManager, presenter.configLoader, presenter.networkStateManager}) {
            assertNotNull(field);
        }
        CacheFrontButton tile = home.findViewById(IdRes.secure_wifi_button);
        TextView tileTitle = (TextView) ((ViewGroup) tile.getChildAt(1)).getChildAt(0);
        assertTrue("a readable tile title", ColorUtils.calculateContrast(tileTitle.getCurrentTextColor(),
                ((ColorDrawable) tile.getBackground()).getColor()) >= 3);

        home.onOptionsItemSelected(new RoboMenuItem(IdRes.action_help));
        Intent toHelp = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), toHelp.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, toHelp).setup().get();
        for (Object field : new Object[] {help.preferenceStore, help.urlResolver, help.supportSender,
                help.errorReporter, help.reportSender}) {
            assertNotNull(field);
        }
    }

    /** A closed home screen leaves none of its presenter's listeners behind. */
    @Test
    public void theOlderHomeScreenLetsGoOfItsListenersWhenClosed() {
        MoboConfigInstance.get().getGlobal().getFeatureUI().setShowOldUi(true);
        ActivityController<VpnSimpleCacheFrontActivity> home = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup();
        NetworkStateTracker tracker = home.get().presenter.connectionDetailsManager;
        home.pause().stop().destroy();
        for (Object listener : tracker.callbacks) {
            assertNotEquals(CacheFrontPresenter.class, listener.getClass().getEnclosingClass());
        }
    }
}
