package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.cacheengine.R;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;
import permissions.PermissionUtils;

/**
 * First run from the launcher: the main screen hands over to the setup wizard, whose shipped steps are the
 * optimisation opt-in, the notification permission (not required: a refusal is stored and the wizard goes on)
 * and the VPN.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class SetupWizardStartTest {
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

    private VpnSetupWizardActivity wizard;

    private static VpnApplication app() {
        return (VpnApplication) RuntimeEnvironment.getApplication();
    }

    private static PreferenceApi prefs() {
        return app().component2.getPreferences();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The next activity the program started with the given class (others started meanwhile are passed over). */
    private static <T extends Activity> T next(Class<T> cls) {
        for (Intent next; (next = Shadows.shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return Robolectric.buildActivity(cls, next).setup().get();
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    private static String title(Activity wizard) {
        return ((TextView) wizard.findViewById(R.id.setup_title)).getText().toString();
    }

    /** Launcher, then the wizard's first step, then its notification step, which asks for the permission. */
    private PermissionRequestActivity launchToNotificationPrompt() {
        Robolectric.buildActivity(VpnMainMoboActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        idle();
        wizard = next(VpnSetupWizardActivity.class);
        assertEquals("Welcome", title(wizard));

        wizard.findViewById(R.id.setup_button).performClick();
        idle();
        assertTrue("opted in to optimising", prefs().getBoolean(PrefKey.OPTIMIZE_OPTED_IN));
        assertEquals("Notifications", title(wizard));

        wizard.findViewById(R.id.setup_button).performClick();
        idle();
        return next(PermissionRequestActivity.class);
    }

    /** The system's answer to the permission prompt the program put up. */
    private static void answer(PermissionRequestActivity prompt, int result) {
        prompt.onRequestPermissionsResult(prompt.requestId, new String[] {NOTIFICATIONS}, new int[] {result});
        idle();
    }

    @Test
    public void refusedNotificationsAreStoredAndTheWizardGoesOnToTheVpn() {
        PermissionRequestActivity prompt = launchToNotificationPrompt();

        answer(prompt, PackageManager.PERMISSION_DENIED);

        assertTrue(PermissionUtils.wasRequested(NOTIFICATIONS, prefs()));
        assertTrue("not asked again", PermissionUtils.isNeverAsk(NOTIFICATIONS, prefs()));
        assertTrue(prompt.isFinishing());
        assertEquals("Allow the VPN", title(wizard));
    }
}
