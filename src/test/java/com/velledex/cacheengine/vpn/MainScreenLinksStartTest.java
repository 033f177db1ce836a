package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;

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

/**
 * The links the main screen takes from outside the app (VpnMainMoboActivity.onResume), each opened as Android
 * opens a link, through the manifest's VIEW intent filters; and one link the screen does not take.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class MainScreenLinksStartTest {

    /** The screen the manifest's filters give the link to, opened with it. */
    private static Activity open(String link) {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        android.content.pm.ResolveInfo handler = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(link, VpnMainMoboActivity.class.getName(), handler == null ? null : handler.activityInfo.name);
        launch.setClassName(app, handler.activityInfo.name);
        Activity main = Robolectric.buildActivity(VpnMainMoboActivity.class, launch).setup().visible().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        return main;
    }

    /** What the main screen opened: the intent with that component class or action. */
    private static Intent started(Activity main, String what) {
        for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            if (what.equals(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction())) {
                return next;
            }
        }
        throw new AssertionError("the main screen did not open " + what);
    }

    @Test
    public void eachLinkOpensWhatItNames() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        PreferenceApi prefs = app.vpnComponent.getPreferences();
        ProblemReportConfig config = MoboConfigInstance.get().getGlobal().getProblemReportConfig();

        open("melvinor://devops/280028");
        assertEquals("developer options on", 9, prefs.getInt(PrefKey.DEVELOPER_MODE));

        open("melvinor://6770/5550100");
        assertEquals("5550100", prefs.getString(PrefKey.BILLING_TEST_MSISDN));

        // the problem report shared as a zip through the app's file provider, addressed as configured
        Intent send = started(open("melvinor://sharepr"), Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        Uri zip = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + app.getPackageName() + ".fileprovider", zip.getScheme() + "://" + zip.getAuthority());
        assertEquals(config.getRecipientEmailAddress(), send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue("the mail app may read the zip", (send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the mail's subject and body: the shipped texts with the app's placeholders filled
        UiHelper texts = app.vpnComponent.getNotifications();
        String subject = texts.resolveText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prEmailSubject.name()));
        String body = texts.resolveText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.prEmailBody.name()));
        assertTrue(subject + " / " + body, !subject.isEmpty() && !body.isEmpty() && !(subject + body).contains("%%"));
        assertEquals(subject + ".zip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(body, send.getStringExtra(Intent.EXTRA_TEXT));
        try (Cursor file = app.getContentResolver().query(zip, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("problemreport.zip", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue("the zip holds the report's files", file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }

        String form = "https://support.example" + config.getDeepLinkPathProblemReportForm();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                started(open(form), WebViewActivity.class.getName())).setup().get();
        assertEquals("the report form in the web view", form, Shadows.shadowOf(web.webView).getLastLoadedUrl());

        // melvinor://featurescreen/<path> on a fresh install: SetupWizardStartTest

        // a link the screen does not take: it goes on as from the launcher
        while (Shadows.shadowOf(web).getNextStartedActivity() != null) { } // what the screens opened before
        Activity main = open("melvinor://nothing/here");
        started(main, VpnSetupWizardActivity.class.getName());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // melvinor://featurescreen/<path> once set up, to a page the screen does not have (an unknown path;
        // Protect, which has no page here): the main screen stays
        for (String page : new String[] {"/nosuch", "/block"}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("melvinor://featurescreen" + page))
                    .setClassName(app, VpnMainMoboActivity.class.getName()).putExtra(VpnSetupWizardActivity.EXTRA_SETUPWIZARD_DONE, true);
            Activity shown = Robolectric.buildActivity(VpnMainMoboActivity.class, link).setup().visible().get();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertFalse(page, shown.isFinishing());
        }
    }
}
