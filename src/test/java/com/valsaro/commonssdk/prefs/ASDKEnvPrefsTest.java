package com.valsaro.commonssdk.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Float and byte-array values and the multi-key remove stay under the current environment. */
@RunWith(RobolectricTestRunner.class)
public class ASDKEnvPrefsTest {

    @Test
    public void floatBytesAndMultiRemoveKeepToTheEnvironment() {
        testsupport.FakeAndroidKeyStore.install();
        AsdkContextProvider.initializeContextIfNeeded(RuntimeEnvironment.getApplication());
        ASDKEnvPrefs prefs = new ASDKEnvPrefs("env_prefs_test", false);
        RunTimeVariables.getInstance().setEnvironment("PROD");
        prefs.writeFloat("rate", 1.5f);
        prefs.write("blob", new byte[] {1, 2, 3});

        RunTimeVariables.getInstance().setEnvironment("QA");
        assertEquals(0f, prefs.readFloat("rate", 0f), 0f);
        assertNull(prefs.read("blob"));

        RunTimeVariables.getInstance().setEnvironment("PROD");
        assertEquals(1.5f, prefs.readFloat("rate", 0f), 0f);
        assertArrayEquals(new byte[] {1, 2, 3}, prefs.read("blob"));
        prefs.remove("rate", "blob");
        assertFalse(prefs.contains("rate"));
        assertFalse(prefs.contains("blob"));
    }
}
