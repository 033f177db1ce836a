package com.valsaro.nalactivitysdk.controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.ras.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Which BAS errors make the sign-in screen drop the device's biometric registration. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NalControllerImplTest {
    private NalControllerImpl controller;

    @Before
    public void setUp() {
        testsupport.FakeAndroidKeyStore.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        controller = new NalControllerImpl(activity, new UserInfo().clientId("client-1").transId("t-1"));
    }

    @Test
    public void lostKeysDeniedAccessAndNoEnrolmentAskForDeregistrationInAnyCase() {
        assertTrue(controller.containsDeregisterAction("NokNok: Key_Disappeared_Permanently"));
        assertTrue(controller.containsDeregisterAction("authenticator_access_denied"));
        assertTrue(controller.containsDeregisterAction("[USER_NOT_ENROLLED]"));
    }

    @Test
    public void otherOrMissingErrorsKeepTheRegistration() {
        assertFalse(controller.containsDeregisterAction("USER_LOCKOUT"));
        assertFalse(controller.containsDeregisterAction(null));
    }
}
