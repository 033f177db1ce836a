package com.valsaro.commonssdk.prefs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An encrypted file that cannot be opened is rebuilt alone; the other encrypted files stay readable. */
@RunWith(RobolectricTestRunner.class)
public class PrefsFactoryTest {

    @Test
    public void oneUnreadableFileLeavesTheOthersReadable() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        AsdkContextProvider.initializeContextIfNeeded(RuntimeEnvironment.getApplication());
        Context context = AsdkContextProvider.Companion.getContext();
        new ASDKEncryptedSharedPreferences("prefs_factory_kept", true).writeString("token", "abc");
        context.getSharedPreferences("prefs_factory_broken", Context.MODE_PRIVATE).edit()
                .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "not a keyset").commit();
        new ASDKEncryptedSharedPreferences("prefs_factory_broken", true);

        MasterKey masterKey = new MasterKey.Builder(context, "_androidx_security_master_key_")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        assertEquals("abc", EncryptedSharedPreferences.create(context, "prefs_factory_kept", masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).getString("token", null));
    }
}
