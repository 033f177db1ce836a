package com.valsaro.profilesdk.changePassword.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valsaro.asdk.AsdkAgent;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.profilesdk.model.ProfileRequest;
import com.valsaro.signupsdk.view.SignUpFlowTest;
import com.velledex.cacheengine.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.DatServiceStandIn;

/**
 * A signed-up user's host asks the facade to update the profile: the SDK gets an auth code for the session and opens
 * its change password screen. The passwords typed go to the profile service encrypted for the key the DAT carries;
 * the service refuses a wrong current password and the screen shows its error.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFlowTest {

    /** The signed-up user's change password screen, opened from the host's profile update (auth code flow). */
    public static ChangePasswordActivity openFromHost(AppCompatActivity host, DatServiceStandIn identity,
            HashMap<String, String> oauthParams, List<Object> results) throws Exception {
        SignUpFlowTest.signUp(host, identity, oauthParams);
        identity.serve("PROD", "API_AUTH_CODE", "/auth/code", body -> 200, "{\"code\":\"ac-3\",\"sso_session_id\":\"sess-9\","
                + "\"sso_session_ttl\":\"" + SignUpFlowTest.sessionEnd() + "\",\"user_id\":\"uuid-9\"}");
        AsdkAgent asdk = AsdkImpl.getInstance(host.getApplication(), Environment.PROD, "trans-1", oauthParams);
        // the profile flows run on the host's screen
        asdk.setEnvironment(host, Environment.PROD);
        asdk.updateProfile(new ProfileRequest(new HashMap<>(oauthParams), null, true)).toObservable()
                .subscribe(results::add, results::add);
        DatServiceStandIn.until(() -> shadowOf(host).peekNextStartedActivity() != null || !results.isEmpty());
        assertEquals("[]", results.toString());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ChangePasswordActivity.class, started).setup().get();
    }

    /** The message of the dialog on screen, if it has one. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog instanceof AlertDialog && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message == null || message.getText().length() == 0 ? null : message.getText().toString();
    }

    @Test
    public void profileServiceRefusesAWrongCurrentPasswordOnTheChangePasswordScreen() throws Exception {
        HashMap<String, String> oauthParams = new HashMap<>();
        AppCompatActivity host = SignUpFlowTest.host(oauthParams);
        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            List<Object> results = new ArrayList<>();
            ChangePasswordActivity screen = openFromHost(host, identity, oauthParams, results);
            // the service knows the user's password; it reads the current one the SDK encrypted for its key
            identity.serve("PROD", "API_UPDATE_PASSWORD", "/password", body -> {
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, identity.key.getPrivate());
                    String current = new String(rsa.doFinal(Base64.getDecoder().decode(
                            new JSONObject(body).getJSONObject("password").getString("oldTempPassword"))), StandardCharsets.UTF_8);
                    return "Secret-1".equals(current) ? 200 : 400;
                } catch (Exception e) {
                    return 500;
                }
            }, "{\"error\":\"invalid_password\",\"errorDescription\":\"The current password is not right\"}");

            ((EditText) screen.findViewById(R.id.current_password_input)).setText("Secret-0");
            ((EditText) screen.findViewById(R.id.new_password_input)).setText("Secret-2");
            ((EditText) screen.findViewById(R.id.confirm_password_input)).setText("Secret-2");
            screen.findViewById(R.id.save_button).performClick();
            DatServiceStandIn.until(() -> message() != null);
            assertEquals("invalid_password", message());
            assertTrue(identity.bodies.get("/password"), identity.bodies.get("/password").contains("\"password\""));
            assertEquals("[]", results.toString());
        }
    }
}
