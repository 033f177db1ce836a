package fcm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.pushhandlersdk.view.PinActivity;
import com.velledex.cacheengine.R;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.DatServiceStandIn;

/**
 * A host created the facade; a sign-in approval pushed to the app then reaches the identity SDK through the app's messaging service: it posts a
 * notification whose tap opens the approval screen its authentication order names first, here the PIN screen, which
 * checks the push request and sends the PIN typed to the identity server: a wrong one gets the SDK's error, the right
 * one is confirmed.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityPushTest {

    /** The host created the facade; the app's messaging service receives the SDK's push {@code payload}. */
    static Intent pushAndTap(String payload) throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", "client-1");
        AsdkImpl.getInstance(app, Environment.PROD, "trans-1", oauthParams);
        Bundle data = new Bundle();
        data.putString("tmoID", payload);

        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sign-in request", posted.extras.getString(Notification.EXTRA_TITLE));
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    @Test
    public void pinApprovalPushOpensThePinScreenWhosePinTheIdentityServerChecks() throws Exception {
        Intent tap = pushAndTap("{\"push_requestor_id\":\"WEB\",\"title\":\"Sign-in request\",\"body\":\"Is it you?\","
                + "\"deeplink_url\":\"http://127.0.0.1:8099/push/approve?requestId=req-7\",\"authentication_order\":[\"pin\"]}");
        assertEquals(PinActivity.class.getName(), tap.getComponent().getClassName());
        Application app = RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);

        try (DatServiceStandIn identity = new DatServiceStandIn()) {
            String dat = DatServiceStandIn.dat("none", System.currentTimeMillis() / 1000 + 24 * 3600);
            identity.serve("PROD", "API_LDAT", "/ldat", 200, DatServiceStandIn.answer(dat));
            // the service knows the pending request the push names, under /requestid/valid/<request id>
            AtomicInteger validations = identity.respondAtShipped("PROD", "API_REQUESTID_VALID", path -> path.equals("/requestid/valid/req-7")
                    ? Map.entry(200, "{\"result\":{\"status\":\"pending\",\"isExpired\":false,\"statusDescription\":\"waiting\",\"contextSessionId\":\"s-1\"}}")
                    : Map.entry(200, "{\"result\":{\"status\":\"failure\",\"isExpired\":true,\"statusDescription\":\"unknown\",\"contextSessionId\":\"\"}}"));
            // the server knows the user's PIN and the request it approves
            AtomicInteger approvals = identity.serve("PROD", "API_NATIVE_PIN_VALIDATION", "/pin/validate",
                    body -> body.contains("\"pin\":\"4821\"") && body.contains("\"uuid\":\"req-7\"") ? 200 : 400, "{\"error\":\"invalid_pin\"}");

            PinActivity pin = Robolectric.buildActivity(PinActivity.class, tap).setup().get();
            DatServiceStandIn.until(() -> validations.get() == 1 && !pin.viewModel.loading.get());
            // the service found the request pending: the screen is not closed as expired
            assertNull(pin.viewModel.failure.getValue());
            EditText field = pin.findViewById(R.id.user_pin);
            Button verify = pin.findViewById(R.id.verifyPin_btn);

            field.setText("1111");
            verify.performClick();
            DatServiceStandIn.until(() -> approvals.get() == 1 && ShadowDialog.getLatestDialog() != null);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(pin.getString(R.string.incorrect_pin_two_times),
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", field.getText().toString());

            field.setText("4821");
            verify.performClick();
            DatServiceStandIn.until(() -> approvals.get() == 2 && pin.authState == 1);
            assertEquals(pin.getString(R.string.pin_confirmed_text_msg), pin.binding.errorText.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(pin.isFinishing());
        }

        // a push that names no authentication order opens no screen: nothing is posted, and the service goes on
        Bundle data = new Bundle();
        data.putString("tmoID", "{\"push_requestor_id\":\"WEB\",\"title\":\"Sign-in request\"}");
        Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
