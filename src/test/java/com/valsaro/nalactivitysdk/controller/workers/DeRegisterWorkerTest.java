package com.valsaro.nalactivitysdk.controller.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.valsaro.asdk.AsdkAgent;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.nalactivitysdk.NALActivity;
import com.valsaro.ras.model.UserInfo;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * A user whose biometrics were registered in an earlier session signs in on a device that has no fingerprint any
 * more: the sign-in screen enqueues the deregistration, and WorkManager runs DeRegisterWorker, which asks for a
 * device token first (no token service answers here, so the work ends failed).
 */
@RunWith(RobolectricTestRunner.class)
public class DeRegisterWorkerTest {

    @Test
    public void signInWithAStaleBioRegistrationRunsTheDeregistration() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        testsupport.ManifestProviders.install();
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", "client-1");
        AsdkAgent agent = AsdkImpl.getInstance(app, Environment.PROD, "trans-1", oauthParams);
        UserInfo.getInstance().isBioRegistered(true);
        // the device's fingerprint is gone
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // no session yet: the facade opens its sign-in screen
        agent.requestAccessToken(host, oauthParams).toObservable().subscribe(answer -> { }, error -> { });
        Robolectric.buildActivity(NALActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        WorkInfo work = null;
        for (int i = 0; i < 100 && (work == null || !work.getState().isFinished()); i++) {
            List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("deRegisterWork").get();
            work = infos.isEmpty() ? null : infos.get(0);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("deregistration enqueued", work);
        assertEquals(WorkInfo.State.FAILED, work.getState());
    }
}
