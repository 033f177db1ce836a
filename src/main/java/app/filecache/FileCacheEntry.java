package app.filecache;

/**
 * One file of an account's cache as the cache usage bookkeeping records it: its lookup key, its
 * size in bytes (null when only the timestamp is known) and its last-modified time.
 */
public class FileCacheEntry {

    private final String lookupKey;
    private final Long fileSize;
    private final long timestamp;

    public FileCacheEntry(String lookupKey, Long fileSize, long timestamp) {
        this.lookupKey = lookupKey;
        this.fileSize = fileSize;
        this.timestamp = timestamp;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    /** Same as {@link #getLookupKey()}. */
    public String getKey() {
        return lookupKey;
    }

    /** The size in bytes, or null when it is not known. */
    public Long getFileSize() {
        return fileSize;
    }

    /** The size in bytes, or null when it is not known. */
    public Long getSize() {
        return fileSize;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "FileCacheEntry[" + lookupKey + ", " + fileSize + ", " + timestamp + "]";
    }
}
