package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.R;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.core.PrefKey;
import permissions.PermissionUtils;

/**
 * First run from the launcher, the other answers than SetupWizardStartTest's: notifications allowed (stored, the wizard
 * goes on) and the VPN refused: the refusal is stored, no VPN is started and the wizard waits on its VPN step.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class VpnConsentRefusedStartTest {
    private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

    private final SetupWizardStartTest wizardSteps = new SetupWizardStartTest();

    @Test
    public void notificationsAllowedThenVpnRefused() {
        PermissionRequestActivity prompt = wizardSteps.launchToNotificationPrompt();
        // the user allows: the system grants the permission and answers the program's request
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
        SetupWizardStartTest.answer(prompt, PackageManager.PERMISSION_GRANTED);

        assertTrue(PermissionUtils.wasRequested(NOTIFICATIONS, SetupWizardStartTest.prefs()));
        assertFalse(PermissionUtils.isNeverAsk(NOTIFICATIONS, SetupWizardStartTest.prefs()));
        assertTrue(prompt.isFinishing());
        assertEquals("Allow the VPN", SetupWizardStartTest.title(wizardSteps.wizard));

        // the system's consent screen, which the user refuses
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        wizardSteps.wizard.findViewById(R.id.setup_button).performClick();
        SetupWizardStartTest.idle();
        VpnPromptActivity vpnPrompt = SetupWizardStartTest.next(VpnPromptActivity.class);
        ShadowActivity.IntentForResult consent = Shadows.shadowOf(vpnPrompt).getNextStartedActivityForResult();
        Shadows.shadowOf(vpnPrompt).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        SetupWizardStartTest.idle();

        assertTrue(SetupWizardStartTest.prefs().getBoolean(PrefKey.VPN_USER_CANCELLED));
        assertFalse(SetupWizardStartTest.prefs().getBoolean(PrefKey.ENABLED));
        for (Intent sent; (sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            assertFalse("no VPN start command", sent.getIntExtra("com.velledex.cacheengine.command", 0) == 111);
        }
        assertEquals("Allow the VPN", SetupWizardStartTest.title(wizardSteps.wizard));
        assertFalse(wizardSteps.wizard.isFinishing());
    }
}
