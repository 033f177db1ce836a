package com.valsaro.pushhandlersdk.viewmodel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl;
import com.valsaro.pushhandlersdk.model.PushRequestResponse;

import java.util.HashMap;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The push confirmation screen's rules: which page the requester type names, and a dead request. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushBioConfirmationViewModelTest {
    private Activity activity;

    @Before
    public void setUp() {
        testsupport.FakeAndroidKeyStore.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
    }

    private PushBioConfirmationViewModel model(String requesterType) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("client_id", "client-1");
        return new PushBioConfirmationViewModel(activity, new PushAuthControllerImpl(activity), params, requesterType);
    }

    @Test
    public void twoFactorRequesterWinsOverOneFactor() throws Exception {
        assertEquals("BioPushConfirmSignIn2FA", model("1FA_2FA").getConfirmSignInKey());
        assertEquals("BioPushConfirmSignIn1FA", model("APP_1FA").getConfirmSignInKey());
        assertEquals("BioPushConfirmSignInCare", model("CARE").getConfirmSignInKey());
    }

    @Test
    public void expiredRequestIsDenied() throws Exception {
        PushBioConfirmationViewModel viewModel = model("FAST");
        PushRequestResponse response = new PushRequestResponse("pending");
        response.setIsExpired(true);

        viewModel.handlePushResponse(response);
        ShadowLooper.idleMainLooper();

        assertEquals(new Pair<>("denied", "pending"), viewModel.getResultState().getValue());
    }
}
