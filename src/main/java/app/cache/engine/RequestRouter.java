package app.cache.engine;

import java.io.File;

/**
 * Requests the app answers from its own files rather than from the origin: {@link #ASSETS} holds
 * the files of the app's pages (for example the Wi-Fi security page's icon) under the base path set
 * at start; a request whose host and path ("host/path") name such a file is routed to it.
 */
public enum RequestRouter {
    ASSETS;

    private volatile String basePath;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /** The file a "host/path" key names under the base path, or null when none is set. */
    public File fileFor(String hostPath) {
        if (basePath == null || hostPath == null) {
            return null;
        }
        int slash = hostPath.indexOf('/');
        String path = slash < 0 ? "" : hostPath.substring(slash + 1);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.isEmpty() || path.contains("..")) {
            return null;
        }
        return new File(basePath, path);
    }

    /** True when the key names a file that exists under the base path. */
    public boolean contains(String hostPath) {
        File f = fileFor(hostPath);
        return f != null && f.isFile();
    }
}
