package app.core;

/**
 * The product a purchase or licence belongs to (BillingConfig "category"); its name is sent to the
 * management console as the product category.
 */
public enum BillingCategory {
    SECURE_WIFI
}
