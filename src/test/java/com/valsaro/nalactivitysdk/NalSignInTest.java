package com.valsaro.nalactivitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.ras.utils.RasPrefs;
import com.velledex.cacheengine.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.SignInScreen;

/**
 * A host asks the facade for a token and the user signs in on the SDK's screen: an empty password is refused by the
 * screen itself, a wrong one shows the token service's error, the right one stores the token, into which the profile's
 * first name is written, and answers the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the form does not scroll, Robolectric's default 470 px screen cuts its button off
public class NalSignInTest {

    @Test
    public void signInRefusesAnEmptyPasswordShowsTheServersErrorAndStoresTheToken() throws Exception {
        try (SignInScreen screen = new SignInScreen()) {
            Activity nal = screen.open();

            SignInScreen.signIn(nal, "ada@example.com", "");
            assertEquals(nal.getString(R.string.login_error_dialog_text), SignInScreen.alert(android.R.id.button1));
            assertNull(screen.server.bodies.get("/access/token"));

            SignInScreen.signIn(nal, "ada@example.com", "wrong-pass");
            SignInScreen.fingerprintLater();
            assertEquals("Wrong user id or password", SignInScreen.alert(android.R.id.button1));
            assertNull(RasPrefs.getInstance().readString("com.valsaro.rassdk.accesstoken", null));

            SignInScreen.signIn(nal, "ada@example.com", "right-pass");
            // signed in, the screen offers to set up biometric sign-in: the user cancels
            assertEquals(nal.getString(R.string.ready_to_move_beyond_passwords), SignInScreen.alert(android.R.id.button2));
            SignInScreen.waitFor(() -> screen.hostGot.get() != null);
            assertTrue(String.valueOf(screen.hostGot.get()), screen.hostGot.get() instanceof AccessTokenResponse);
            SignInScreen.waitFor(() -> token().optString("firstName", null) != null);
            assertEquals("at-1", token().optString("access_token"));
            assertEquals("Ada", token().optString("firstName"));
        }
    }

    private static JSONObject token() {
        try {
            return new JSONObject(RasPrefs.getInstance().readString("com.valsaro.rassdk.accesstoken", "{}"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }
}
