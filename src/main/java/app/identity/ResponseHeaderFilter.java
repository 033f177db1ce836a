package app.identity;

import com.velledex.utilities.logging.MoboLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;

import app.cache3.CacheUsageTracker;
import app.core.FileMetadata;
import app.files.io.DirectoryLister;
import app.files.io.DirectoryReaderFactory;
import app.headers.Headers2;

/**
 * Accepts response header files whose request URL header line matches the given key.
 */
public class ResponseHeaderFilter implements FilenameFilter {

    /**
     * Logs under the name of CacheUsageTracker (its only user), not this class.
     */
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(CacheUsageTracker.class.getName());

    public Map headers = new HashMap();

    /**
     * Any failure during the scan leaves headers null, after which accept rejects every name.
     */
    public ResponseHeaderFilter(String key, File path, DirectoryReaderFactory fsAgnostic) {
        try {
            scan(key, path, fsAgnostic);
        } catch (Exception e1) {
            headers = null;
        }
    }

    public static boolean isHeaderMatch(ResponseHeaderFilter target, File dir, String key) {
        return target.hasMatchingLine(dir, key);
    }

    public static Map getHeaders(ResponseHeaderFilter target) {
        return target.headers;
    }

    /* (non-Javadoc)
     * 
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String) */
    public boolean accept(final File dir, final String name) {
        // Only files whose names end in "responseheaders", compared case-insensitively, can be
        // accepted.
        if (headers != null && endsWithResponseHeaders(name)) {
            return headers.containsKey(FileMetadata.toKey(name));
        }
        return false;
    }

    /**
     * The lister is used only to visit files; the callback always returns false and records
     * matches in headers.
     */
    public final void scan(final String key, final File path, final DirectoryReaderFactory fsAgnostic) {
        DirectoryLister lister = new DirectoryLister(path, fsAgnostic);
        lister.listFiles(new FileFilter() {

            public boolean accept(File pathN) {
                if (pathN.isFile()) {
                    String filenameN = pathN.getName();
                    if (endsWithResponseHeaders(filenameN)) {
                        try {
                            // The content is read before matching so that it becomes the key in
                            // headers; a failure on one file is swallowed and the scan goes on.
                            String content = FileMetadata.readContent(pathN);
                            if (isHeaderMatch(ResponseHeaderFilter.this, pathN, key)) {
                                getHeaders(ResponseHeaderFilter.this).put(content, Boolean.TRUE);
                            }
                        } catch (Throwable t) {}
                    }
                }
                return false;
            }
        });
    }

    private static boolean endsWithResponseHeaders(String name) {
        return name.toLowerCase(Locale.ENGLISH).endsWith("responseheaders".toLowerCase(Locale.ENGLISH));
    }

    /**
     * True only when the file has a request URL header line starting with the given key and at
     * least one more line after it; any error logs and gives false.
     */
    public final boolean hasMatchingLine(File dir, String key) {
        boolean result = false;
        FileReader base = null;
        try {
            base = new FileReader(dir);
            // The key is joined into the pattern without escaping, so characters that are special
            // in the pattern's syntax in the key change what matches.
            String pattern = "^" + Headers2.HeaderName.MOBO_REQUEST_URL + ": " + key;
            try (FileMetadata.HeaderFileReader reader = new FileMetadata.HeaderFileReader(base, pattern)) {
                if (reader.getHeaderLine() != null && reader.readLine() != null) {
                    result = true;
                }
            }
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return result;
    }
}
