package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** The preferences factory CacheInitializer builds the app's SharedPreferences with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VpnComponentTest {

    @Test
    public void withoutAFileNameTheAppUsesTheDefaultPreferencesTheScreensListenOn() {
        Application app = RuntimeEnvironment.getApplication();
        new VpnComponent(app, null, false).createSharedPreferences().edit().putString("k", "v").commit();
        assertEquals("v", PreferenceManager.getDefaultSharedPreferences(app).getString("k", null));
    }

    @Test
    public void aNamedFileIsKeptApartFromTheDefaultPreferences() {
        Application app = RuntimeEnvironment.getApplication();
        new VpnComponent(app, "mobo_prefs", false).createSharedPreferences().edit().putString("k", "named").commit();
        assertEquals("named", app.getSharedPreferences("mobo_prefs", Context.MODE_PRIVATE).getString("k", null));
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(app).getString("k", null));
    }
}
