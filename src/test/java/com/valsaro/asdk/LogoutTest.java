package com.valsaro.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.valsaro.nalactivitysdk.NALActivity;
import com.valsaro.ras.model.LogoutResponse;
import com.valsaro.ras.utils.RasPrefs;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.SignInScreen;

/**
 * A signed-in user logs out through the host's facade call: the logout service is told the session to end and the SDK
 * drops the session, so the stored token no longer answers the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LogoutTest {

    @Test
    public void logoutEndsTheSessionSoTheHostMustSignInAgain() throws Exception {
        try (SignInScreen screen = new SignInScreen()) {
            screen.server.serve("PROD", "API_LOGOUT", "/logout", 200, "{}");
            Activity nal = screen.open();
            SignInScreen.signIn(nal, "ada@example.com", "right-pass");
            SignInScreen.fingerprintLater();
            SignInScreen.alert(android.R.id.button2); // no biometric sign-in
            SignInScreen.waitFor(() -> screen.hostGot.get() != null);

            AtomicReference<Object> got = new AtomicReference<>();
            screen.agent.logout(screen.oauthParams).toObservable().subscribe(got::set, got::set);
            SignInScreen.waitFor(() -> got.get() != null);

            assertTrue(String.valueOf(got.get()), got.get() instanceof LogoutResponse);
            assertTrue(screen.server.bodies.get("/logout").contains("s-1"));
            assertNull(RasPrefs.getInstance().readString("com.valsaro.rassdk_session_id", null));
            // the stored token no longer answers the host: its next token request opens the sign-in screen again
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            screen.agent.requestAccessToken(host, screen.oauthParams).toObservable().subscribe(answer -> { }, error -> { });
            assertEquals(NALActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
