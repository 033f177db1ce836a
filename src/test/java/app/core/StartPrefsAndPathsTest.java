package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The preferences and directories the program's start sets up, as the program's own objects use them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class StartPrefsAndPathsTest {

    /** An unset key reads its SettingsDefaults default (from the loaded config); writes are validated first. */
    @Test
    public void preferencesFallBackToDefaultsAndRejectInvalidWrites() {
        PreferenceApi prefs = ((VpnApplication) RuntimeEnvironment.getApplication()).component2.getPreferences();
        GlobalConfig gc = MoboConfigInstance.get().getGlobal();
        int configured = gc.getDynamicCacheTotalSizePercentDefault();
        try {
            gc.setDynamicCacheTotalSizePercentDefault(35);
            assertEquals(35, prefs.readInt(PrefKey.CACHE_PERCENT));

            assertFalse(prefs.setIntPref(PrefKey.CACHE_PERCENT, 101));
            assertEquals(35, prefs.readInt(PrefKey.CACHE_PERCENT));
            assertTrue(prefs.setIntPref(PrefKey.CACHE_PERCENT, 80));
            assertEquals(80, prefs.readInt(PrefKey.CACHE_PERCENT));
            assertEquals("release build: developer mode off", 0, prefs.readInt(PrefKey.DEVELOPER_MODE));
        } finally {
            gc.setDynamicCacheTotalSizePercentDefault(configured);
        }
    }

    /** The directories live under the app's files dir: runtime files, the user dir with its logs, databases. */
    @Test
    public void pathsLiveUnderTheFilesDir() {
        // the start sets the paths once per process: run it again for this test's application
        CacheInitializer.cacheModule = null;
        CacheInitializer.initModule(RuntimeEnvironment.getApplication());
        String files = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        assertEquals(files + File.separator + "runtime", MoboPaths.BIN_DIR.getPath());
        assertEquals(MoboPaths.BIN_DIR.getPath() + File.separator, MoboPaths.BIN_DIR.toString());
        String user = MoboPaths.USER_DIR.getPath();
        assertEquals(files, new File(user).getParent());
        assertEquals(user + File.separator + "databases", MoboPaths.DATABASE_DIR.getPath());
        assertTrue(new File(MoboPaths.getLogsPath()).isDirectory());
        assertTrue(new File(MoboPaths.BIN_DIR.getPath()).isDirectory());
    }
}
