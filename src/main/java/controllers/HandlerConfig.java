package controllers;

import com.velledex.utilities.paths.MoboPaths;

import java.io.File;

import logging.LogFileSettings;

/**
 * Where and how the program writes its log file, taken when the handler is (re)configured: the
 * logs folder of the user dir, the file name (with the suffix a process sets through the
 * mobo_log_suffix property, so two processes never share a file), and the rotation limits.
 */
public class HandlerConfig {
    public static final String BASE_NAME = "mobo";

    public final String directory;
    public final String pattern;
    public final int maxFiles;
    public final int maxFileSize;

    public HandlerConfig() {
        this(MoboPaths.getLogsPath(), System.getProperty("mobo_log_suffix", ""),
                LogFileSettings.getMaxLogFiles(), LogFileSettings.getMaxLogFileSize());
    }

    public HandlerConfig(String directory, String suffix, int maxFiles, int maxFileSize) {
        this.directory = directory;
        String name = BASE_NAME + (suffix == null || suffix.isEmpty() ? "" : "_" + suffix);
        // %g is the rotation number: mobo.0.log is the newest file
        this.pattern = directory + File.separator + name + ".%g.log";
        this.maxFiles = maxFiles;
        this.maxFileSize = maxFileSize;
    }
}
