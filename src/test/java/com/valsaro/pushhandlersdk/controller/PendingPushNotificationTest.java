package com.valsaro.pushhandlersdk.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.system.SystemException;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.pushhandlersdk.model.PendingNotificationsResult;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A push approval request handed to the controller: the answers of its error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PendingPushNotificationTest {
    private Activity activity;
    private PushAuthControllerImpl controller;
    private final Map<String, String> params = new HashMap<>();

    @Before
    public void setUp() throws ASDKException {
        testsupport.FakeAndroidKeyStore.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        controller = new PushAuthControllerImpl(activity);
        params.put("client_id", "client-1");
    }

    @Test
    public void requestWithoutRequesterIsAnsweredWith400() throws ASDKException {
        Object result = controller.handlePendingNotifications(activity,
                "{\"title\":\"Sign in?\",\"deeplink_url\":\"https://push.example/v1?requestId=r1\"}",
                params, "token", false).toObservable().blockingFirst();

        assertTrue(result instanceof PendingNotificationsResult.Failure);
        assertEquals("400", ((PendingNotificationsResult.Failure) result).getCode());
    }

    @Test(expected = SystemException.ParseException.class)
    public void unreadablePayloadIsAParseError() throws ASDKException {
        controller.handlePendingNotifications(activity, "{not json", params, "token", false);
    }
}
