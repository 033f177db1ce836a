package com.valsaro.pushhandlersdk.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A biometric push's status report that fails. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdatePushStatusErrorHandlerTest {

    @Test
    public void aFailedReportShowsTheFailureWithoutReportingAgain() throws Exception {
        PushBioAuthenticationViewModel viewModel = AuthorizeAuthCodeBioSuccessHandlerTest.viewModel();

        new UpdatePushStatusErrorHandler(viewModel).invoke(new RuntimeException("offline"));

        assertEquals("offline", viewModel.getStatusMessage().getValue());
        // a status report starts by showing progress
        assertFalse(viewModel.getInProgress().getValue());
    }
}
