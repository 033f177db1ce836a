package com.valsaro.profilesdk.changePassword.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valsaro.asdk.AsdkAgent;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.profilesdk.model.ProfileRequest;
import com.valsaro.profilesdk.model.ProfileResponse;
import com.valsaro.signupsdk.view.SignUpFlowTest;
import com.velledex.cacheengine.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.DatServiceStandIn;

/**
 * A signed-up user's host asks the facade to update the profile: the SDK gets an auth code for the session and opens
 * its change password screen. The passwords typed go to the profile service encrypted for the key the DAT carries;
 * the service refuses a wrong current password (the screen shows its error) and saves the new one after the right
 * current one: the screen says the password was saved and the host's profile update ends in success.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordFlowTest {

    /** The signed-up user's change password screen, opened from the host's profile update (auth code flow). */
    public static ChangePasswordActivity openFromHost(AppCompatActivity host, DatServiceStandIn identity,
            HashMap<String, String> oauthParams, List<Object> results) throws Exception {
        return open(host, identity, oauthParams, results).get();
    }

    private static ActivityController<ChangePasswordActivity> open(AppCompatActivity host, DatServiceStandIn identity,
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
        return Robolectric.buildActivity(ChangePasswordActivity.class, started).setup();
    }

    /** The message of the dialog on screen, if it has one. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog instanceof AlertDialog && dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
        return message == null || message.getText().length() == 0 ? null : message.getText().toString();
    }

    /** The password the service decrypts from {@code field} of the request's password, which the SDK encrypted for its key. */
    private static String decrypt(DatServiceStandIn identity, String body, String field) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, identity.key.getPrivate());
        return new String(rsa.doFinal(Base64.getDecoder().decode(
                new JSONObject(body).getJSONObject("password").getString(field))), StandardCharsets.UTF_8);
    }

    /** Types the three passwords and touches save; returns the message the screen then shows. */
    private static String save(ChangePasswordActivity screen, String current, String next) throws Exception {
        ((EditText) screen.findViewById(R.id.current_password_input)).setText(current);
        ((EditText) screen.findViewById(R.id.new_password_input)).setText(next);
        ((EditText) screen.findViewById(R.id.confirm_password_input)).setText(next);
        screen.findViewById(R.id.save_button).performClick();
        DatServiceStandIn.until(() -> message() != null);
        return message();
    }

    @Test
    public void profileServiceRefusesAWrongCurrentPasswordAndSavesTheNewOneOnTheChangePasswordScreen() throws Exception {
        HashMap<String, String> oauthParams = new HashMap<>();
        AppCompatActivity host = SignUpFlowTest.host(oauthParams);
        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            List<Object> results = new ArrayList<>();
            ChangePasswordActivity screen = openFromHost(host, identity, oauthParams, results);
            // the service knows the user's password: a right current one is replaced by the new one
            AtomicReference<String> password = new AtomicReference<>("Secret-1");
            identity.respond("PROD", "API_UPDATE_PASSWORD", "/password", body -> {
                try {
                    if (!password.get().equals(decrypt(identity, body, "oldTempPassword"))) {
                        return Map.entry(400, "{\"error\":\"invalid_password\",\"errorDescription\":\"The current password is not right\"}");
                    }
                    password.set(decrypt(identity, body, "newPassword"));
                    return Map.entry(200, "{\"status\":\"success\"}");
                } catch (Exception e) {
                    return Map.entry(500, "{\"error\":\"server_error\"}");
                }
            });

            assertEquals("invalid_password", save(screen, "Secret-0", "Secret-2"));
            assertEquals("[]", results.toString());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

            assertEquals(screen.getString(R.string.password_saved), save(screen, "Secret-1", "Secret-2"));
            assertEquals("Secret-2", password.get());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DatServiceStandIn.until(() -> !results.isEmpty());
            assertTrue(((ProfileResponse) results.get(0)).isSuccess());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aTurnedChangePasswordScreenStillEndsTheHostsProfileUpdate() throws Exception {
        HashMap<String, String> oauthParams = new HashMap<>();
        AppCompatActivity host = SignUpFlowTest.host(oauthParams);
        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            List<Object> results = new ArrayList<>();
            ActivityController<ChangePasswordActivity> controller = open(host, identity, oauthParams, results);
            identity.serve("PROD", "API_UPDATE_PASSWORD", "/password", 200, "{\"status\":\"success\"}");
            // the user turns the device: Android recreates the screen, which goes on with the same update
            ChangePasswordActivity screen = controller.recreate().get();

            assertEquals(screen.getString(R.string.password_saved), save(screen, "Secret-1", "Secret-2"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            DatServiceStandIn.until(() -> !results.isEmpty());
            assertTrue(String.valueOf(results), ((ProfileResponse) results.get(0)).isSuccess());
        }
    }
}
