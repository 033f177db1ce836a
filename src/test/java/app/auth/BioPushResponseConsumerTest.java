package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;


import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.pushhandlersdk.model.PinResponse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The push PIN screen's answer handling: an accepted PIN, and a wrong PIN with tries left. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BioPushResponseConsumerTest {
    private PinViewModel viewModel;

    @Before
    public void setUp() {
        testsupport.FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        AsdkContextProvider.initializeContextIfNeeded(context);
        Map<String, String> params = new HashMap<>();
        params.put("client_id", "client-1");
        viewModel = new PinViewModel(context, null, params);
        viewModel.loading.set(true);
    }

    @Test
    public void acceptedPinIsPublished() throws Exception {
        PinResponse response = new PinResponse();
        response.setStatusCode(200);

        new BioPushResponseConsumer(viewModel).accept(response);
        ShadowLooper.idleMainLooper();

        assertFalse(viewModel.loading.get());
        assertSame(response, viewModel.pinResult.getValue());
        assertNull(viewModel.failure.getValue());
    }

    @Test
    public void wrongPinWithTriesLeftAsksAgain() throws Exception {
        PinResponse response = new PinResponse();
        response.setStatusCode(400);
        response.setError("invalid pin");

        new BioPushResponseConsumer(viewModel).accept(response);
        ShadowLooper.idleMainLooper();

        assertEquals(1, viewModel.retryCount);
        assertEquals("invalid_request", viewModel.errorMessage.getValue());
        assertNull(viewModel.failure.getValue());
    }
}
