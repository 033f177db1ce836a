package com.valsaro.profilesdk.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.signupsdk.view.SignUpFlowTest;
import com.velledex.cacheengine.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import testsupport.DatServiceStandIn;
import testsupport.WebFlowSupport;

/**
 * A host opens the SDK's profile page for its user's token: the page is the identity service's local profile page
 * (environment setting) for the SDK's display, loaded with the token; where the page redirects back to the profile
 * site, the SDK follows with the token, and a sign-in redirect brings the profile page back.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileWebFlowTest {

    @Test
    public void profilePageOpensWithTheTokenAndKeepsItOnItsOwnSite() throws Exception {
        HashMap<String, String> oauthParams = new HashMap<>();
        AppCompatActivity host = SignUpFlowTest.host(oauthParams);
        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            // the profile page hands back to its saved page, whose session has ended: it asks for a sign-in
            String[] profile = new String[1];
            identity.page("PROD", "PROFILE_WEBVIEW", "/profile", query -> query != null
                    ? "https://localhost/done?redirectUri=" + profile[0] + "/saved" : "https://localhost/signin");
            profile[0] = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig("PROD", "PROFILE_WEBVIEW");

            AsdkImpl.getInstance(host.getApplication(), Environment.PROD, "trans-1", oauthParams)
                    .getEUIProfileAppURL(host, "at-9", "mlid-1", oauthParams);
            Intent started = shadowOf(host).getNextStartedActivity();
            ProfileWebViewActivity page = Robolectric.buildActivity(ProfileWebViewActivity.class, started).setup().get();
            WebView webView = page.findViewById(R.id.webview);
            assertEquals(profile[0] + "?display=sdk", shadowOf(webView).getLastLoadedUrl());
            assertEquals("at-9", shadowOf(webView).getLastAdditionalHttpHeaders().get("user_token"));

            WebFlowSupport.openPage(webView);
            assertEquals("display=sdk", identity.bodies.get("/profile"));
            assertEquals(profile[0] + "/saved", shadowOf(webView).getLastLoadedUrl());
            assertEquals("at-9", shadowOf(webView).getLastAdditionalHttpHeaders().get("user_token"));

            WebFlowSupport.openPage(webView);
            assertEquals(profile[0] + "?display=sdk", shadowOf(webView).getLastLoadedUrl());
            assertEquals("at-9", shadowOf(webView).getLastAdditionalHttpHeaders().get("user_token"));
        }
    }
}
