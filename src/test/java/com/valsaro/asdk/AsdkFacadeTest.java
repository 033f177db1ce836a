package com.valsaro.asdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.environmentsdk.Environment;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A host app creates the identity SDK's facade: the SDK finds the context its provider captured at process start. */
@RunWith(RobolectricTestRunner.class)
public class AsdkFacadeTest {

    @Test
    public void hostCreatesTheFacadeOnce() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", "client-1");

        AsdkAgent agent = AsdkImpl.getInstance(app, Environment.PROD, "trans-1", oauthParams);

        assertTrue(RunTimeVariables.getInstance().isAgentInitialized());
        assertEquals("client-1", RunTimeVariables.getInstance().getClientId());
        // one agent per application: a second call for the same environment keeps it
        assertSame(agent, AsdkImpl.getInstance(app, Environment.PROD, "trans-2", oauthParams));
    }
}
