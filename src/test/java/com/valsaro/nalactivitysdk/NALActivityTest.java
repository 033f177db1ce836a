package com.valsaro.nalactivitysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.compose.ui.platform.ComposeView;
import org.robolectric.RuntimeEnvironment;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.pr.analyticssdk.sdk.event.TmoAnalyticsSdk;
import app.auth.SilentLoginViewModel;
import com.valsaro.ras.model.UserInfo;
import com.velledex.cacheengine.R;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The identity SDK's sign-in screen as AsdkImpl starts it: the Compose login form is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NALActivityTest {

    @Before
    public void setUp() {
        testsupport.FakeAndroidKeyStore.install();
        AsdkContextProvider.initializeContextIfNeeded(RuntimeEnvironment.getApplication());
        TmoAnalyticsSdk.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void signInScreenShowsTheComposeLoginForm() throws Exception {
        ActivityController<NALActivity> controller = signInScreen();
        NALActivity activity = controller.setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        ComposeView form = activity.findViewById(R.id.compose_view);
        assertEquals(View.VISIBLE, form.getVisibility());
        // setContent attached the login composition to the view.
        assertTrue(form.getChildCount() > 0);
    }

    @Test
    public void recreatedSignInScreenTakesOverTheViewModel() throws Exception {
        ActivityController<NALActivity> controller = signInScreen();
        SilentLoginViewModel viewModel = NALActivity.getNalViewModel(controller.setup().get());
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // a rotation: the view model outlives the screen it was built with
        NALActivity recreated = controller.recreate().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(viewModel, NALActivity.getNalViewModel(recreated));
        assertSame(recreated, viewModel.loginView);
        assertSame(recreated, viewModel.appContext);
    }

    /** The sign-in screen with the extras AsdkImpl gives it, not yet created. */
    private static ActivityController<NALActivity> signInScreen() {
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", "client-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NALActivity.class)
                .putExtra(NALActivity.OAUTH_PARAMS, oauthParams)
                .putExtra(NALActivity.USER_INFO_KEY, new UserInfo().userId("").clientId("client-1").transId("t-1"))
                .putExtra(NALActivity.IS_AUTHCODE, false);
        ActivityController<NALActivity> controller = Robolectric.buildActivity(NALActivity.class, intent);
        controller.get().setTheme(R.style.Theme_AppCompat_Translucent);
        return controller;
    }
}
