package com.velledex.utilities.paths;

import java.io.File;

/**
 * The program's directories, set once at start (CacheInitializer.configureMoboPaths): each is
 * initialized with its directory path (no trailing separator) and given a value with a trailing
 * separator, so a file name can be appended to the value directly ({@code MoboPaths.BIN_DIR + "x.yml"}).
 */
public enum MoboPaths {
    /** The app's shared preferences files. */
    SHARED_PREFS_DIR,
    /** Per-user data (the user data dir under files/). Logs live in its "logs" folder. */
    USER_DIR,
    /** The HTTP cache. */
    CACHE_DIR,
    /** Runtime files: config YAMLs, certificates, key stores. */
    BIN_DIR,
    /** Databases. */
    DATABASE_DIR;

    /** Name of the logs folder under {@link #USER_DIR}. */
    public static final String LOGS_DIR_NAME = "logs";

    private volatile String path;
    private volatile String value;

    /** Sets the directory path (no trailing separator). */
    public void initialize(String path) {
        this.path = stripSeparator(path);
    }

    /** Sets the value that file names are appended to (normally the path with a trailing separator). */
    public void setValue(String value) {
        this.value = value;
    }

    /** The directory path, without a trailing separator (null before initialize). */
    public String getPath() {
        return path;
    }

    /** The value set by setValue (null before). */
    public String getValue() {
        return value;
    }

    public boolean isInitialized() {
        return path != null;
    }

    /** The value, so that {@code MoboPaths.BIN_DIR + name} names a file in the directory. */
    @Override
    public String toString() {
        return value;
    }

    /** The log files' directory: "logs" under the user dir. */
    public static String getLogsPath() {
        String userDir = USER_DIR.getPath();
        if (userDir == null) {
            throw new IllegalStateException("MoboPaths.USER_DIR not initialized");
        }
        return userDir + File.separator + LOGS_DIR_NAME;
    }

    private static String stripSeparator(String p) {
        if (p == null) return null;
        while (p.length() > 1 && (p.endsWith(File.separator) || p.endsWith("/"))) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
