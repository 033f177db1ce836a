package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.PrefValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The preference key table: stored names, where keys live, typed values and write rules. */
public class PrefKeyTest {

    @Test
    public void everyKeyIsFoundByItsStoredName() {
        Set<String> seen = new HashSet<>();
        for (PrefKey k : PrefKey.values()) {
            assertTrue("duplicate stored name " + k.getKey(), seen.add(k.getKey()));
            assertSame(k, PrefKey.fromKey(k.getKey()));
            assertSame(k, PrefKey.fromName(k.getKey()));
        }
        assertNull(PrefKey.fromKey("no_such_pref"));
        assertNull(PrefKey.fromKey(null));
    }

    @Test
    public void storedNamesMatchTheAppsPreferenceNames() {
        // Settings screens and old installs read these names (SettingsFragment looks up "savetosd").
        assertEquals("savetosd", PrefKey.SAVE_TO_SDCARD.getKey());
        assertEquals("log_level", PrefKey.LOG_LEVEL.getKey());
        for (MelvinorPreference p : MelvinorPreference.values()) {
            PrefKey k = PrefKey.fromKey(p.getKey());
            if (k != null) {
                assertEquals(p.name(), k.name());
            }
        }
        assertEquals(MelvinorPreference.DEVELOPER_MODE.getKey(), PrefKey.DEVELOPER_MODE.getKey());
    }

    @Test
    public void secretsLiveInTheSecureStoreAsStrings() {
        assertTrue(PrefKey.OUTSIDEPROTOCOL_PASSWORD.isSecure());
        assertTrue(PrefKey.TLS_CLIENT_AUTH_PRIVATE_KEY.isSecure());
        assertEquals(PrefKey.StorageType.STRING, PrefKey.SPS_AUTHZTOKEN.getStorageType());
        assertFalse(PrefKey.ENABLED.isSecure());
        assertTrue(PrefKey.DEVICE_GUID.isGlobal());
        assertFalse(PrefKey.DEVICE_GUID.isSecure());
        try {
            PrefKey.ENABLED.getStorageType();
            fail("only keys of the secure store name their type");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void storageTypeFollowsPrefType() {
        for (PrefType t : PrefType.allTypes()) {
            assertEquals(t.name().toUpperCase(), PrefKey.StorageType.of(t).name());
        }
    }

    @Test
    public void prefValueReadsOnlyItsOwnType() {
        PrefValue v = new PrefValue(-1L);
        assertEquals(PrefType.Long, v.getType());
        assertEquals(-1L, v.getDefaultLong());
        try {
            v.getDefaultInt();
            fail();
        } catch (ClassCastException expected) {
        }
        assertEquals(PrefType.String, new PrefValue((String) null).getType());
        assertNull(new PrefValue((String) null).getDefaultString());
    }

    @Test
    public void onlyConfigDefaultsArePersisted() {
        assertFalse(new PrefValue(true).isPersisted());
        assertTrue(new PrefValue(PrefValue.ValueSource.DYNAMIC, true).isPersisted());
        assertEquals(Boolean.TRUE, new PrefValue(PrefValue.ValueSource.DYNAMIC, true).copy());
    }

    @Test
    public void cachedStringSetCopyIsDetached() {
        Set<String> ssids = new HashSet<>(Collections.singleton("home"));
        PrefValue v = new PrefValue(PrefValue.ValueSource.DYNAMIC, ssids);
        @SuppressWarnings("unchecked")
        Set<String> copy = (Set<String>) v.copy();
        ssids.add("office");
        assertEquals(Collections.singleton("home"), copy);
        try {
            copy.add("cafe");
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void percentagesMustLieWithin0To100() {
        assertTrue(PrefValidators.validateInt(PrefKey.CACHE_PERCENT, 0));
        assertTrue(PrefValidators.validateInt(PrefKey.CACHE_PERCENT, 100));
        assertFalse(PrefValidators.validateInt(PrefKey.CACHE_PERCENT, 101));
        assertFalse(PrefValidators.validateInt(PrefKey.CACHE_PERCENT, -1));
        assertTrue(PrefValidators.validateString(PrefKey.WIFI_LOADBAL_PERCENT, "75"));
        assertTrue(PrefValidators.validateString(PrefKey.WIFI_LOADBAL_PERCENT, null));
        assertFalse(PrefValidators.validateString(PrefKey.WIFI_LOADBAL_PERCENT, "150"));
        assertFalse(PrefValidators.validateString(PrefKey.WIFI_LOADBAL_PERCENT, "half"));
    }

    @Test
    public void otherValuesPass() {
        assertTrue(PrefValidators.validateInt(PrefKey.DEVELOPER_MODE, 9));
        assertTrue(PrefValidators.validateLong(PrefKey.VPN_REVOKED_TIMESTAMP, -1L));
        assertTrue(PrefValidators.validateString(PrefKey.ACTIVATION_INPUT, "abc"));
        assertTrue(PrefValidators.validateBoolean(PrefKey.ENABLED, false));
    }
}
