package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.R;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowVpnService;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.resources3.IdRes;
import permissions.PermissionUtils;
import tun.TunStandIn;

/**
 * First run from a link to a feature's page (melvinor://featurescreen/optimize, opened through the manifest's VIEW
 * filter): the main screen hands over to the setup wizard with the link, whose shipped steps are the optimisation
 * opt-in, the notification permission (not required: a refusal is stored and the wizard goes on) and the VPN, whose
 * consent brings the tunnel up; then the wizard hands the link on to the main screen, which shows that page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class SetupWizardStartTest {
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

    VpnSetupWizardActivity wizard;

    private static VpnApplication app() {
        return (VpnApplication) RuntimeEnvironment.getApplication();
    }

    static PreferenceApi prefs() {
        return app().vpnComponent.getPreferences();
    }

    static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The next intent the program started the given activity with (others started meanwhile are passed over). */
    private static Intent nextIntent(Class<? extends Activity> cls) {
        for (Intent next; (next = Shadows.shadowOf(app()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    static <T extends Activity> T next(Class<T> cls) {
        return Robolectric.buildActivity(cls, nextIntent(cls)).setup().get();
    }

    static String title(Activity wizard) {
        return ((TextView) wizard.findViewById(R.id.setup_title)).getText().toString();
    }

    /** The link, then the wizard's first step, then its notification step, which asks for the permission. */
    PermissionRequestActivity launchToNotificationPrompt() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("melvinor://featurescreen/optimize"));
        link.setClassName(app(), app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        Robolectric.buildActivity(VpnMainMoboActivity.class, link).setup();
        idle();
        wizard = next(VpnSetupWizardActivity.class);
        assertEquals("Welcome", title(wizard));
        assertNotNull("the Welcome image", ((ImageView) wizard.findViewById(R.id.setup_icon)).getDrawable());

        wizard.findViewById(R.id.setup_button).performClick();
        idle();
        assertTrue("opted in to optimising", prefs().getBoolean(PrefKey.OPTIMIZE_OPTED_IN));
        assertEquals("Notifications", title(wizard));

        wizard.findViewById(R.id.setup_button).performClick();
        idle();
        return next(PermissionRequestActivity.class);
    }

    /** The system's answer to the permission prompt the program put up. */
    static void answer(PermissionRequestActivity prompt, int result) {
        prompt.onRequestPermissionsResult(prompt.requestId, new String[] {NOTIFICATIONS}, new int[] {result});
        idle();
    }

    @Test
    public void theWizardStepsThroughConsentToTheMainScreen() throws Exception {
        TunStandIn tun = TunStandIn.install();
        // the platform's Wi-Fi network and services, as the VPN start test drives them
        VpnTunnelStartTest platform = new VpnTunnelStartTest();
        platform.app = app();
        try {
            platform.wifiUp();
            PermissionRequestActivity prompt = launchToNotificationPrompt();

            answer(prompt, PackageManager.PERMISSION_DENIED);
            for (Intent next; (next = Shadows.shadowOf(app()).getNextStartedActivity()) != null; ) {
                assertNull("the wizard goes on by itself, no screen of the app opens again", next.getComponent());
            }

            assertTrue(PermissionUtils.wasRequested(NOTIFICATIONS, prefs()));
            assertTrue("not asked again", PermissionUtils.isNeverAsk(NOTIFICATIONS, prefs()));
            assertTrue(prompt.isFinishing());
            assertEquals("Allow the VPN", title(wizard));

            // no VPN consent yet: the app's prompt puts up the system's consent screen, the user agrees
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
            wizard.findViewById(R.id.setup_button).performClick();
            idle();
            VpnPromptActivity vpnPrompt = next(VpnPromptActivity.class);
            ShadowActivity.IntentForResult consent = Shadows.shadowOf(vpnPrompt).getNextStartedActivityForResult();
            ShadowVpnService.setPrepareResult(null);
            Shadows.shadowOf(vpnPrompt).receiveResult(consent.intent, Activity.RESULT_OK, null);
            assertTrue(vpnPrompt.isFinishing());
            platform.runStartedServices();
            // the platform tells the default-network callbacks of the VPN network
            Field registrations = ShadowConnectivityManager.class.getDeclaredField("networkCallbacks");
            registrations.setAccessible(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) registrations.get(null)).entrySet()) {
                Field request = e.getValue().getClass().getDeclaredField("request");
                request.setAccessible(true);
                if (request.get(e.getValue()) == null) {
                    ((ConnectivityManager.NetworkCallback) e.getKey()).onAvailable(tun.network);
                }
            }
            idle();

            assertTrue("tunnel up", tun.open);
            Intent main = nextIntent(VpnMainMoboActivity.class);
            assertTrue(main.getBooleanExtra(VpnSetupWizardActivity.EXTRA_SETUPWIZARD_DONE, false));
            assertTrue(wizard.isFinishing());
            Activity page = Robolectric.buildActivity(VpnMainMoboActivity.class, main).setup().visible().get();
            idle();
            assertEquals("the linked page", "Optimize", ((TextView) page.findViewById(IdRes.txt_title)).getText().toString());
        } finally {
            for (ServiceController<?> s : platform.services) {
                s.destroy();
            }
            TunStandIn.uninstall();
        }
    }
}
