package app.cache.engine;

/**
 * The validators of a cached response (ETag and Last-Modified), handed back with a stale lookup
 * so that the refresh can be sent as a conditional request.
 */
public class ValidatorPair {
    public final String entityTag;
    public final String lastModified;

    public ValidatorPair(String entityTag, String lastModified) {
        this.entityTag = entityTag;
        this.lastModified = lastModified;
    }

    public String getEntityTag() {
        return entityTag;
    }

    public String getLastModified() {
        return lastModified;
    }

    @Override
    public String toString() {
        return "etag=" + entityTag + " lastModified=" + lastModified;
    }
}
