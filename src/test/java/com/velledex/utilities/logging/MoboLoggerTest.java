package com.velledex.utilities.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.logger.LogLevel;
import com.velledex.utilities.Platform;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * The program's logging: before the platform is up, loggers write through a stand-in; once it is
 * up (Platform.setCreated), the first record sets up the log file in the user dir's logs folder,
 * and the program's level decides what reaches it.
 */
public class MoboLoggerTest {

    @Test
    public void afterStartRecordsAtTheProgramLevelGoToTheLogFile() throws Exception {
        Path userDir = Files.createTempDirectory("mobo-user");
        MoboPaths.USER_DIR.initialize(userDir.toString());
        MoboPaths.USER_DIR.setValue(userDir + File.separator);
        Platform.setOs(Platform.OperatingSystem.WINDOWS);   // plain JVM: the console handler, not logcat

        org.slf4j.Logger log = MoboLogger.INSTANCE.getLogger("test.Startup");
        log.warn("before start {}", 1);   // no file yet: the stand-in logger takes it

        Platform.setCreated();
        MoboLogger.INSTANCE.setLogLevel(LogLevel.WARN);
        log.warn("after start {} of {}", 2, "two");
        log.info("not at WARN");
        MoboLogger.INSTANCE.setLogLevel(LogLevel.INFO);
        log.info("now at INFO");

        File logFile = new File(MoboPaths.getLogsPath(), "mobo.0.log");
        assertTrue("log file " + logFile, logFile.isFile());
        String text = new String(Files.readAllBytes(logFile.toPath()));
        assertTrue(text, text.contains("after start 2 of two"));
        assertTrue(text, text.contains("now at INFO"));
        assertFalse(text, text.contains("not at WARN"));
        assertFalse(text, text.contains("before start"));
    }
}
