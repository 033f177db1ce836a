package com.valsaro.pushhandlersdk.controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The push approval controller: the request id of a notification URL, and its null-activity guard. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushAuthControllerImplTest {

    @Test
    public void requestIdIsTakenRawFromTheQuery() throws ASDKException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        PushAuthControllerImpl controller = new PushAuthControllerImpl(activity);

        assertEquals("ab%20c=1", controller.getRequestIdValue("https://push.example/v1?x=1&requestId=ab%20c=1", "requestId"));
        assertEquals("", controller.getRequestIdValue("https://push.example/v1", "requestId"));
        assertEquals("", controller.getRequestIdValue("not a url", "requestId"));
    }

    @Test(expected = ASDKException.class)
    public void nullActivityIsRefused() throws ASDKException {
        new PushAuthControllerImpl(null);
    }
}
