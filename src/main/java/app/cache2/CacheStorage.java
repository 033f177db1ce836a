package app.cache2;

import java.io.File;

/**
 * Where a cached response lives on disk: the headers file (primary) and the body file (secondary)
 * in one cache directory. {@link CacheEntry} is the file pair that implements it.
 */
public interface CacheStorage {

    String getDirectory();

    File getPrimaryFile();

    File getSecondaryFile();

    void setSecondaryFile(File secondaryFile);

    boolean isValidated();

    boolean isComplete();
}
