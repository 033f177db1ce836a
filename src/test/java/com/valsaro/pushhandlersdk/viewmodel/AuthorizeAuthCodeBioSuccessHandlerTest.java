package com.valsaro.pushhandlersdk.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The answer of the biometric push's auth-code call as the screen posts it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthorizeAuthCodeBioSuccessHandlerTest {

    static PushBioAuthenticationViewModel viewModel() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", "client-1");
        return new PushBioAuthenticationViewModel(activity, new PushAuthControllerImpl(activity), params, "1FA", false);
    }

    @Test
    public void anAuthCodeThatIsNotASuccessIsPostedAsFailure() throws Exception {
        PushBioAuthenticationViewModel viewModel = viewModel();
        AuthCodeResponse response = new AuthCodeResponse();
        response.setResponseCode(401);

        new AuthorizeAuthCodeBioSuccessHandler(viewModel).invoke(response);
        ShadowLooper.idleMainLooper();

        assertEquals("failure", viewModel.getBioResponse().getValue().getStatus());
    }

    @Test
    public void aSuccessfulAuthCodeIsPostedWithoutReportingTheApprovalAgain() throws Exception {
        PushBioAuthenticationViewModel viewModel = viewModel();
        AuthCodeResponse response = new AuthCodeResponse();
        response.setResponseCode(200);

        new AuthorizeAuthCodeBioSuccessHandler(viewModel).invoke(response);

        assertEquals("success", viewModel.getBioResponse().getValue().getStatus());
        // a status report starts by showing progress
        assertFalse(viewModel.getInProgress().getValue());
    }
}
