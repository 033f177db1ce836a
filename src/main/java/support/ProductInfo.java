package support;

/**
 * The product's short name as the code uses it in its own header and host names ("X-mobo-...",
 * MoboConfig, mobo_cache_dir).
 */
public enum ProductInfo {
    INSTANCE;

    public String getName() {
        return "mobo";
    }
}
