package com.velledex.cacheengine.vpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.LaunchApp;
import com.velledex.cacheengine.R;
import com.velledex.cacheengine.app.datawhitelist.DataWhitelistUpdateActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.activation.ActivationServerStandIn;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.FeatureType;

/**
 * A partner build's configuration (its mobo_config_partner.yml) with the properties the loader writes into their
 * fields: billingConfig.freeFeatures (Optimize free under an unpaid licence), a data whitelist's apps (the VPN service
 * shows them once the configuration changes the whitelist) and setup-wizard steps with a type: the wizard's first step
 * offers a sub-action that asks the activation server for an invite by the user's address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class PartnerConfigStartTest {

    private static final String PARTNER = "global:\n"
            + "  licenseActive: false\n"
            + "  billingConfig:\n"
            + "    freeFeatures: [optimize]\n"
            + "  whitelistUpdateNotificationConfig:\n"
            + "    enabled: true\n"
            + "    notificationDialogTitle: \"Apps that use no data\"\n"
            + "  optimizeAppsWhitelist:\n"
            + "    - apps:\n"
            + "        - name: com.example.maps\n"
            + "          description: \"Maps, for offline maps\"\n"
            + "  authProviders:\n"
            + "    dcp:\n"
            + "      api:\n"
            + "        calls:\n"
            + "          requestinvite: {protocol: http, hostname: 127.0.0.1, port: %d, path: /requestinvite}\n"
            + "  setupWizardConfig:\n"
            + "    steps:\n"
            + "      activate:\n"
            + "        action: NO_ACTION\n"
            + "        title: \"Activate\"\n"
            + "        descriptionText: \"Your company sends you the activation link by email.\"\n"
            + "        buttonText: \"Continue\"\n"
            + "        subActionButtonText: \"Ask for an invite\"\n"
            + "        subAction:\n"
            + "          action: REQUEST_ACTIVATION_INVITE\n"
            + "          type: INPUT_FIELD\n"
            + "          title: \"Your work email\"\n"
            + "          buttonText: \"Send\"\n"
            + "          inputConfig: {requiredInputFields: [ACTIVATION_INVITE_INPUT]}\n";

    private static File partnerFile() {
        return new File(MoboPaths.BIN_DIR + "mobo_config_partner.yml");
    }

    /** The partner build's files are in place and loaded. */
    private static void partnerBuild(int invitePort) throws Exception {
        Files.write(partnerFile().toPath(), String.format(PARTNER, invitePort).getBytes(UTF_8));
        MoboConfigInstance.reload();
    }

    @After
    public void shippedConfiguration() {
        partnerFile().delete();
        MoboConfigInstance.reload();
    }

    /** The title and message of the next dialog the screen shows, answered with its button. */
    private static String answerDialog() throws Exception {
        for (int i = 0; i < 100; i++) {
            SetupWizardStartTest.idle();
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                String message = Shadows.shadowOf(dialog).getTitle() + "\n" + Shadows.shadowOf(dialog).getMessage();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                SetupWizardStartTest.idle();
                return message;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void freeFeaturesAndTheAppWhitelistAreTakenFromTheConfiguration() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        Robolectric.buildService(VpnCacheService.class).create();
        Shadows.shadowOf(app).clearNextStartedActivities();

        partnerBuild(9);

        // the VPN service follows the new configuration: its whitelist is new, its update screen lists the apps
        Intent update = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(DataWhitelistUpdateActivity.class.getName(), update.getComponent().getClassName());
        Robolectric.buildActivity(DataWhitelistUpdateActivity.class, update).setup();
        AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Apps that use no data", Shadows.shadowOf(shown).getTitle().toString());
        assertEquals("- Maps, for offline maps", Shadows.shadowOf(shown).getMessage().toString().trim());
        // no licence is paid: the free feature stays on, the other is off
        assertTrue(app.vpnComponent.getFeatureManager().isFeatureOn(FeatureType.OPTIMIZE));
        assertFalse(app.vpnComponent.getFeatureManager().isFeatureOn(FeatureType.ENCRYPT));
    }

    @Test
    public void theWizardsInviteStepAsksTheActivationServer() throws Exception {
        try (ActivationServerStandIn server = new ActivationServerStandIn()) {
            server.know("ann@example.com");
            partnerBuild(server.port());
            VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
            Robolectric.buildActivity(VpnMainMoboActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            SetupWizardStartTest.idle();
            VpnSetupWizardActivity wizard = SetupWizardStartTest.next(VpnSetupWizardActivity.class);
            assertEquals("Activate", SetupWizardStartTest.title(wizard));

            LaunchApp.click(wizard, "Ask for an invite");
            assertEquals("Your work email", SetupWizardStartTest.title(wizard));
            wizard.findViewById(R.id.setup_button).performClick();
            assertTrue(answerDialog().startsWith("Error\nThe email you have entered does not match any record."));

            ((EditText) wizard.findViewById(R.id.input_field_value)).setText("bob@example.com");
            wizard.findViewById(R.id.setup_button).performClick();
            // the server refuses the address: the user is told to try again later, as for any failure of the request
            assertEquals("Error\nTemporarily unavailable, please check your network connection and try your request again later.",
                    answerDialog());
            assertEquals("Your work email", SetupWizardStartTest.title(wizard));

            ((EditText) wizard.findViewById(R.id.input_field_value)).setText("ann@example.com");
            wizard.findViewById(R.id.setup_button).performClick();
            assertTrue(answerDialog().startsWith("Success\nAn email with the Activation Link will be sent soon."));
            assertEquals("Activate", SetupWizardStartTest.title(wizard));
        }
    }

    @Test
    public void anInviteRefusalWithoutABodyIsShown() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/requestinvite", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            partnerBuild(server.getAddress().getPort());
            VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
            Robolectric.buildActivity(VpnMainMoboActivity.class,
                    app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
            SetupWizardStartTest.idle();
            VpnSetupWizardActivity wizard = SetupWizardStartTest.next(VpnSetupWizardActivity.class);
            LaunchApp.click(wizard, "Ask for an invite");
            ((EditText) wizard.findViewById(R.id.input_field_value)).setText("ann@example.com");
            wizard.findViewById(R.id.setup_button).performClick();
            // an error status with no body is a failure of the request like any other
            assertEquals("Error\nTemporarily unavailable, please check your network connection and try your request again later.",
                    answerDialog());
        } finally {
            server.stop(0);
        }
    }
}
