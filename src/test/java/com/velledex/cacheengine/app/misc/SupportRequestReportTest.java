package com.velledex.cacheengine.app.misc;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.stubs.report.ReportServerStandIn;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;

/** A support request sent from its screen reaches the report server the app's settings name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class SupportRequestReportTest {

    @Test
    public void theReportReachesTheReportServer() throws Exception {
        try (ReportServerStandIn server = ReportServerStandIn.start()) {
            PreferenceApi prefs = ((CacheComponent) ((VpnApplication) RuntimeEnvironment.getApplication()).getComponent()).getPreferences();
            prefs.putString(PrefKey.ADMIN_URL, server.address());
            prefs.putBoolean(PrefKey.PROBLEM_REPORT_SSL, false);
            SendSupportRequestActivity screen = Robolectric.buildActivity(SendSupportRequestActivity.class).setup().get();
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
}
