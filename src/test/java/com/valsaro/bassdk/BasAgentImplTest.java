package com.valsaro.bassdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.utils.RasPrefs;

import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** BAS registration on a device whose FIDO client has no authenticator (the noknok stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BasAgentImplTest {
    private Activity activity;

    @Before
    public void setUp() {
        testsupport.FakeAndroidKeyStore.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
    }

    @Test
    public void registrationInitAnswersNoAuthenticator() {
        TestObserver<String> observer = BasAgentImpl.getInstance(activity).initNokNokForReg().toObservable().test();
        observer.awaitTerminalEvent(5, TimeUnit.SECONDS);

        observer.assertNoValues();
        assertEquals(1, observer.errorCount());
        assertTrue(observer.errors().get(0).getMessage().contains("NO_SUITABLE_AUTHENTICATOR"));
        // The client's device id is stored before the operation runs, so it is kept after the failure.
        assertNotNull(RasPrefs.getInstance().readString("com.valsaro.rassdk.noknokdeviceid", null));
    }

    @Test
    public void registrationForTokenFailsBeforeAnyServerCall() {
        UserInfo userInfo = new UserInfo().userId("user-1").clientId("client-1").transId("trans-1");

        TestObserver<AccessTokenResponse> observer = BasAgentImpl.getInstance(activity)
                .basRegistrationAccessToken(userInfo, "session-1", "uuid-1", "dat-1", false).toObservable().test();
        observer.awaitTerminalEvent(5, TimeUnit.SECONDS);

        // No reg init request can be built without the client's REG message: the flow ends with the
        // client's answer, never with a token.
        observer.assertNoValues();
        assertTrue(observer.errors().get(0).getMessage().contains("NO_SUITABLE_AUTHENTICATOR"));
    }
}
