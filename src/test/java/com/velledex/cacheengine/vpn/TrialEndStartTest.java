package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.common.config.MoboConfigInstance;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.resources3.IdRes;

/** An update to a build with a trial whose last phase has begun: the launcher shows the trial's end text instead of the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class TrialEndStartTest {

    @Test
    public void theLauncherShowsTheTrialsEndOnceItsLastPhaseHasBegun() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app is updated to a build with a trial whose last phase has begun: the system tells the app
        MoboConfigInstance.applyYaml(("global:\n  trial:\n    enabled: true\n    phases:\n"
                + "    - name: trial\n      startAtMillis: 1\n"
                + "    - name: ended\n      startAtMillis: " + (System.currentTimeMillis() - 60_000L) + "\n"
                + "    endDisplayText: \"Your trial has <b>ended</b>.\"\n").getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Shadows.shadowOf(app).clearNextStartedActivities();

        VpnMainMoboActivity launcher = Robolectric.buildActivity(VpnMainMoboActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(SimpleIconTextActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        SimpleIconTextActivity end = Robolectric.buildActivity(SimpleIconTextActivity.class, next).setup().get();
        assertEquals("Your trial has ended.", ((TextView) end.findViewById(IdRes.text)).getText().toString());
    }
}
