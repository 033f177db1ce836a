package fcm.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.pushhandlersdk.view.PinActivity;
import com.velledex.cacheengine.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host created the facade; a sign-in approval pushed to the app then reaches the identity SDK through the app's messaging service: it posts a
 * notification whose tap opens the PIN screen with the approval request.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityPushTest {

    @Test
    public void pinApprovalPushPostsANotificationThatOpensThePinScreen() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", "client-1");
        AsdkImpl.getInstance(app, Environment.PROD, "trans-1", oauthParams);
        Bundle data = new Bundle();
        data.putString("tmoID", "{\"push_requestor_id\":\"WEB\",\"title\":\"Sign-in request\",\"body\":\"Is it you?\","
                + "\"deeplink_url\":\"http://127.0.0.1:8099/push/message/action/update\",\"authentication_order\":[\"pin\"]}");

        FcmMessagingService service = Robolectric.buildService(FcmMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sign-in request", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(PinActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8099/push/message/action/update", tap.getStringExtra("notification_url"));

        PinActivity pin = Robolectric.buildActivity(PinActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(pin.findViewById(R.id.user_pin));
    }
}
