/*
 * Shared cache constants: the suffixes a cache entry's sibling files may carry, and the internal
 * host name with its http/https URL pattern.
 */
package app.cache;

import support.ProductInfo;

public abstract class CacheConstants {
    public static final String[] SUFFIXES = {"bdy", "reqhdr", "hdr", "body", "requestheaders",
        "responseheaders", "responsemapfile"};
    public static final String INTERNAL_HOST = "internal-handler." + ProductInfo.INSTANCE.getName() + ".com";
    public static final String INTERNAL_URL_PATTERN = "https?://" + INTERNAL_HOST;
}
