package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.stubs.report.ReportServerStandIn;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The support request from the main screen's problem-report link: the form it opens sends the report to the
 * report server the app's settings name, and refuses a form with a required field left empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class SupportRequestReportTest {

    /** The configured send-problem-report link, opened as a link from outside the app; the form it starts. */
    private static SendSupportRequestActivity openFromMainScreen() {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        String path = MoboConfigInstance.get().getGlobal().getProblemReportConfig().getDeepLinkPathSendProblemReport();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example" + path));
        android.content.pm.ResolveInfo handler = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(VpnMainMoboActivity.class.getName(), handler.activityInfo.name); // the link reaches the main screen
        launch.setClassName(app, handler.activityInfo.name);
        Activity main = Robolectric.buildActivity(VpnMainMoboActivity.class, launch).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(SendSupportRequestActivity.class.getName())) {
                return Robolectric.buildActivity(SendSupportRequestActivity.class, next).setup().get();
            }
        }
        throw new AssertionError("the main screen did not open the support request");
    }

    private static ReportServerStandIn reportServer() throws Exception {
        ReportServerStandIn server = ReportServerStandIn.start();
        PreferenceApi prefs = ((CacheComponent) ((VpnApplication) RuntimeEnvironment.getApplication()).getComponent()).getPreferences();
        prefs.putString(PrefKey.ADMIN_URL, server.address());
        prefs.putBoolean(PrefKey.PROBLEM_REPORT_SSL, false);
        return server;
    }

    @Test
    public void theReportReachesTheReportServer() throws Exception {
        try (ReportServerStandIn server = reportServer()) {
            SendSupportRequestActivity screen = openFromMainScreen();
            screen.nameEditText.setText("Ann");
            screen.emailEditText.setText("ann@example.com");
            screen.descriptionEditText.setText("pages load slowly");
            screen.moreInfoEditText.setText("since today");

            screen.submitButton.performClick();

            assertTrue("a report arrived", server.awaitReport(30, TimeUnit.SECONDS));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertTrue(server.reports().get(0).contentType().startsWith("multipart/form-data"));
        }
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedWithTheFormsMessage() throws Exception {
        try (ReportServerStandIn server = reportServer()) {
            SendSupportRequestActivity screen = openFromMainScreen();
            screen.nameEditText.setText("Ann");
            screen.emailEditText.setText("ann@example.com");
            screen.descriptionEditText.setText("pages load slowly");
            screen.moreInfoEditText.setText("");

            screen.submitButton.performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull("the form says what is missing", dialog);
            assertEquals(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.problemMoreInfoError.name()),
                    Shadows.shadowOf(dialog).getMessage().toString());
            assertFalse("nothing is sent", server.awaitReport(2, TimeUnit.SECONDS));
        }
    }
}
