package com.velledex.utilities.paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/** The layout CacheInitializer.configureMoboPaths sets up: a directory per path, logs under the user dir. */
public class MoboPathsTest {

    @After
    public void tearDown() {
        for (MoboPaths p : MoboPaths.values()) {
            p.initialize(null);
            p.setValue(null);
        }
    }

    @Test
    public void filesAreNamedByAppendingToTheValue() {
        String bin = "/data/files/runtime";
        MoboPaths.BIN_DIR.initialize(bin);
        MoboPaths.BIN_DIR.setValue(bin + File.separator);

        assertEquals(bin + File.separator + "mobo_config.yml", MoboPaths.BIN_DIR + "mobo_config.yml");
        assertEquals(bin, MoboPaths.BIN_DIR.getPath());
    }

    @Test
    public void logsLiveUnderTheUserDir() {
        MoboPaths.USER_DIR.initialize("/data/files/0000-guid" + File.separator);
        assertEquals("/data/files/0000-guid" + File.separator + "logs", MoboPaths.getLogsPath());
    }

    @Test
    public void logsPathNeedsTheUserDir() {
        try {
            MoboPaths.getLogsPath();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void appPathsLayout() {
        String files = "/data/files";
        assertEquals(files + File.separator + "runtime", AppPaths.runtimePath(files));
        assertEquals(files + File.separator + "g" + File.separator + "databases", AppPaths.databasesPath(files, "g"));
    }
}
