package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.nalactivitysdk.controller.NalControllerDat;
import com.valsaro.nalactivitysdk.controller.NalControllerImpl;
import com.valsaro.pr.analyticssdk.sdk.event.TmoAnalyticsSdk;
import com.valsaro.ras.model.UserInfo;
import com.velledex.cacheengine.R;

import operations.AsdkOperation;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The sign-in form's credential rule: a user id and a password of at least five characters. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SilentLoginViewModelTest {
    private Activity activity;
    private SilentLoginViewModel viewModel;

    /** No device token is handed out in these tests. */
    private static final class NoDat implements NalControllerDat {
        @Override public AsdkOperation getAkaDat() { return AsdkOperation.empty(); }
        @Override public AsdkOperation getEnrichmentDat() { return AsdkOperation.empty(); }
        @Override public AsdkOperation getLDat() { return AsdkOperation.empty(); }
        @Override public AsdkOperation getEnrichmentOrLDat() { return AsdkOperation.empty(); }
        @Override public AsdkOperation getDatWithPriorityFlags() { return AsdkOperation.empty(); }
    }

    @Before
    public void setUp() {
        testsupport.FakeAndroidKeyStore.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        TmoAnalyticsSdk.initialize(activity);
        RunTimeVariables.getInstance().setRnRConfigTextHint(false);
        viewModel = new SilentLoginViewModel(activity,
                new NalControllerImpl(activity, new UserInfo().clientId("client-1").transId("t-1")), new NoDat(), null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fourCharacterPasswordIsRefusedWithTheLoginErrorText() {
        assertFalse(viewModel.validateCredentials("user-1", "abcd"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_error_dialog_text), viewModel.errorMessage.getValue());
    }

    @Test
    public void emptyUserIdIsRefusedEvenWithAGoodPassword() {
        assertFalse(viewModel.validateCredentials("", "abcde"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.login_error_dialog_text), viewModel.errorMessage.getValue());
    }

    @Test
    public void fiveCharacterPasswordPassesWithoutAnError() {
        assertTrue(viewModel.validateCredentials("user-1", "abcde"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(viewModel.errorMessage.getValue());
    }

    @Test
    public void loginErrorWithoutAMessageIsReportedAsAnException() {
        RuntimeException error = new RuntimeException();
        new LoginErrorConsumer(viewModel, "user-1", "abcde", new HashMap<>()).accept(error);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(error, viewModel.exceptionEvent.getValue());
    }

    @Test
    public void biometricAuthCodeErrorWithoutAMessageIsReportedAsAnException() {
        RuntimeException error = new RuntimeException();
        new BasAuthErrorConsumer(viewModel).accept(error);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(error, viewModel.exceptionEvent.getValue());
    }
}
