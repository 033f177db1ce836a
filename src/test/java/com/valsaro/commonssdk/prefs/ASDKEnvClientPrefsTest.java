package com.valsaro.commonssdk.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Float and byte-array values and the multi-key remove stay under each client's prefix. */
@RunWith(RobolectricTestRunner.class)
public class ASDKEnvClientPrefsTest {

    @Test
    public void floatBytesAndMultiRemoveKeepToTheClient() {
        testsupport.FakeAndroidKeyStore.install();
        AsdkContextProvider.initializeContextIfNeeded(RuntimeEnvironment.getApplication());
        ASDKEnvClientPrefs first = new ASDKEnvClientPrefs("PROD-a", "env_client_prefs_test", false);
        ASDKEnvClientPrefs second = new ASDKEnvClientPrefs("PROD-b", "env_client_prefs_test", false);
        first.writeFloat("rate", 1.5f);
        first.write("blob", new byte[] {1, 2, 3});

        assertEquals(0f, second.readFloat("rate", 0f), 0f);
        assertNull(second.read("blob"));

        assertEquals(1.5f, first.readFloat("rate", 0f), 0f);
        assertArrayEquals(new byte[] {1, 2, 3}, first.read("blob"));
        first.remove("rate", "blob");
        assertFalse(first.contains("rate"));
        assertFalse(first.contains("blob"));
    }
}
