package app.cache2;

public class CacheFlags {

    public final boolean privateFlag;
    public final boolean publicFlag;
    public final boolean noCacheFlag;
    public final boolean noStoreFlag;
    public final boolean immutableFlag;

    /**
     * Bit layout: 1 private, 2 public, 4 no-cache, 8 no-store, 16 immutable. For example, 5 sets
     * private and no-cache.
     */
    public CacheFlags(int capabilities) {
        this.privateFlag     = ((capabilities & 1)       == 1);
        this.publicFlag      = ((capabilities & 2)       == 2);
        this.noCacheFlag     = ((capabilities & 4)       == 4);
        this.noStoreFlag     = ((capabilities & 8)       == 8);
        this.immutableFlag   = ((capabilities & 0x10)    == 16);
    }

    /**
     * Returns TRUE if this response contains a "no-cache" TE.
     */
    public boolean isNoCache() {
        return noCacheFlag;
    }

    /**
     * Returns TRUE if this response contains a "private" TE.
     */
    public boolean isPrivate() {
        return privateFlag;
    }

    /**
     * Returns TRUE if this response contains an "immutable" TE.
     */
    public boolean isImmutable() {
        return immutableFlag;
    }

    /**
     * Returns TRUE if this response should not be stored in the cache
     */
    public boolean isNotStorable() {
        // The public and immutable bits do not affect storability.
        return (privateFlag || noCacheFlag || noStoreFlag);
    }
}
