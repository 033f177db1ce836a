package logging;

/**
 * Limits of the program's log files, set from the configuration (max_log_files, max_log_file_size)
 * once it is loaded and read when the file handler is (re)configured (controllers.HandlerConfig).
 */
public final class LogFileSettings {
    public static final int DEFAULT_MAX_LOG_FILES = 10;
    /** Bytes per log file when the configuration sets none. */
    public static final int DEFAULT_MAX_LOG_FILE_SIZE = 1024 * 1024;

    private static volatile int maxLogFiles = DEFAULT_MAX_LOG_FILES;
    private static volatile int maxLogFileSize = DEFAULT_MAX_LOG_FILE_SIZE;

    private LogFileSettings() {
    }

    public static int getMaxLogFiles() {
        return maxLogFiles;
    }

    /** Values below 1 keep one file. */
    public static void setMaxLogFiles(int files) {
        maxLogFiles = Math.max(1, files);
    }

    public static int getMaxLogFileSize() {
        return maxLogFileSize;
    }

    /** In bytes; values below 1 go back to the default. */
    public static void setMaxLogFileSize(int bytes) {
        maxLogFileSize = bytes > 0 ? bytes : DEFAULT_MAX_LOG_FILE_SIZE;
    }
}
