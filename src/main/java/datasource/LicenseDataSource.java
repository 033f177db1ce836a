package datasource;

import java.sql.SQLException;
import java.util.List;

import app.notifications.ProductLicense;

/**
 * The licenses table: one row per product and license, read by the licence manager on start and
 * written when licences are bought, renewed or cancelled.
 */
public interface LicenseDataSource extends DomainCachedBytesDataSource {

    /** Every licence, ordered by display sequence. */
    List<ProductLicense> selectAll() throws SQLException;

    /** Updates the stored row of the licence's product and licence id; returns the rows changed. */
    int update(ProductLicense license) throws SQLException;

    List<ProductLicense> selectByProduct(String productId);

    void insert(String productId, String licenseId, String licenseType, String licenseDuration, String licenseName,
                String licenseDescriptionShort, String licenseDescriptionLong, String purchaseButtonTextInactive,
                String purchaseButtonTextActive, String productPrice, int licenseLevel, boolean inAppAvailable,
                long licenseExpiration, long cancelledDate, long createDate, long updateDate,
                String bokuServiceId, String productBilling, String promoText, int displaySequence, long trialPeriod,
                boolean isResubDeferred) throws SQLException;

    /** Deletes every licence row. */
    void reset();
}
