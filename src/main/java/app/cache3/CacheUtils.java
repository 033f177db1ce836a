package app.cache3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.slf4j.Logger;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.logging.MoboLogger;

import app.core.PreferenceApi;

/**
 * Helpers of the cache service: memory figures for the log, downloads of small files (the YAML
 * configuration), and the handling of fatal errors.
 */
public final class CacheUtils {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheUtils.class.getName());
    /** Connect and read timeout of fetchBytes, in milliseconds. */
    public static final int FETCH_TIMEOUT_MS = 30 * 1000;

    private CacheUtils() {
    }

    /** The VM's memory use, for log lines: "mem used=..KB free=..KB max=..KB". */
    public static String describeMemory() {
        Runtime rt = Runtime.getRuntime();
        long free = rt.freeMemory();
        long total = rt.totalMemory();
        return "mem used=" + ((total - free) / 1024) + "KB free=" + (free / 1024) + "KB max=" + (rt.maxMemory() / 1024) + "KB";
    }

    /**
     * Downloads the whole resource at the URL. An HTTP error status throws: FileNotFoundException
     * for 404/410, IOException for the others.
     */
    public static byte[] fetchBytes(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(FETCH_TIMEOUT_MS);
        connection.setReadTimeout(FETCH_TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Logs a fatal error with the memory figures and, when a UI helper is given, shows the
     * unexpected-shutdown notification. The caller decides whether to go on (a reconnect, a
     * restart).
     */
    public static void handleFatalError(FatalError error, PreferenceApi preferences, UiHelper uiHelper) {
        LOG.error("Fatal error: " + error.getMessage() + " exitCode=" + error.getExitCode() + " " + describeMemory(), error);
        if (uiHelper != null) {
            try {
                uiHelper.notifyStatus(UiHelper.NotificationType.UNEXPECTED_SHUTDOWN, "Unexpected error",
                        String.valueOf(error.getMessage()), false, false, false);
            } catch (RuntimeException e) {
                LOG.warn("Unable to show the fatal error notification", e);
            }
        }
    }
}
