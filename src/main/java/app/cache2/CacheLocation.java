package app.cache2;

import java.io.File;

/**
 * Where one cache entry lives: the response headers file and the body file in the account's cache
 * directory (see {@link app.cache.engine.CacheEngineImpl#openEntry}).
 */
public class CacheLocation extends CacheEntry {

    public CacheLocation(File headerFile, File bodyFile) {
        super(headerFile, bodyFile, headerFile.exists() && bodyFile.exists());
        // the names are the entry's final names: no renaming by the body file's content name
        setValidated(true);
    }

    /** The body file. */
    public File getFile() {
        return getSecondaryFile();
    }

    /** The response headers file. */
    public File getHeaderFile() {
        return getPrimaryFile();
    }

    /** The cached body, or null while no body file exists. */
    public ResponseBody2 getResponseBody() {
        File body = getSecondaryFile();
        return body != null && body.exists() ? new FileResponseBody(body) : null;
    }
}
