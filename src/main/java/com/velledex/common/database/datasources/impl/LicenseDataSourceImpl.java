/*
 * Stores and reads product license rows in the licenses table and turns them into ProductLicense
 * objects. The constructor takes the column names from LicenseTable's definitions once, and every
 * SELECT here uses exactly that list, ordered by display_sequence, mapping each row through
 * LicenseRowMapper. The mapper reads a grace period from preferences for each license and may
 * replace the inactive purchase-button text with a value from the setup wizard's purchase step.
 * insert writes a full new row, update rewrites only a row found by product_id and license_id
 * while keeping a known verified expiration date, and reset empties the table.
 */
package com.velledex.common.database.datasources.impl;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.database.tables.ColumnDefinition;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import database.ContentValues2;
import database.DataSourceContext;
import database.RowCursor;
import database.RowMapper;
import app.database.tables.LicenseTable;
import datasource.LicenseDataSource;
import app.notifications.ProductLicense;
import setupwizard.AbstractSetupWizard;

public class LicenseDataSourceImpl extends AbstractDataSource implements LicenseDataSource {

    /**
     * Static so the static nested LicenseRowMapper, which has no outer instance, can log through
     * getLogger.
     */
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(LicenseDataSourceImpl.class.getName());
    public final PreferenceApi settings;
    /**
     * Column names in the order LicenseTable.createColumns returns them, built once in the
     * constructor and joined into each SELECT list, so a column added to the table definition is
     * selected by every query here without editing the SQL.
     */
    public final String[] columns;

    public LicenseDataSourceImpl(DataSourceContext dataSourceContext, PreferenceApi settings) {
        super(dataSourceContext);
        List<String> columnList = new LinkedList<String>();
        ColumnDefinition[] licenseColumnDefinitions = LicenseTable.createColumns();
        for (ColumnDefinition columnDefinition : licenseColumnDefinitions) {
            columnList.add(columnDefinition.getName());
        }
        columns = columnList.toArray(new String[0]);
        this.settings = settings;
    }

    public static Logger getLogger() {
        return LOG;
    }

    /**
     * Declared without a type argument, which is why update casts the querySingle result to
     * ProductLicense.
     */
    public static class LicenseRowMapper implements RowMapper {

        public final PreferenceApi settings;

        public LicenseRowMapper(PreferenceApi settings) {
            this.settings = settings;
        }

        @Override
        public ProductLicense mapRow(RowCursor row) {
            // The grace period is read from preferences for each mapped row, so a changed
            // BILLING_SUB_GRACE_PERIOD_MS applies to every license mapped after the change.
            ProductLicense productLicense = new ProductLicense(settings.getLong(PrefKey.BILLING_SUB_GRACE_PERIOD_MS));

            // Every field below is set only when the row has that column, so a narrower SELECT
            // still maps; absent columns keep ProductLicense's own defaults.
            if (row.hasColumn("product_id")) {
                productLicense.setProductId(row.getString("product_id"));
            }
            if (row.hasColumn("license_id")) {
                productLicense.setLicenseId(row.getString("license_id"));
            }
            if (row.hasColumn("license_type")) {
                // LicenseType.valueOf needs the stored text to equal a constant name exactly; any
                // other string throws IllegalArgumentException and the row fails to map.
                // product_billing below follows the same rule for ProductBillingMethod.
                productLicense.setLicenseType(LicenseType.valueOf(row.getString("license_type")));
            }
            if (row.hasColumn("license_duration")) {
                productLicense.setLicenseDuration(row.getString("license_duration"));
            }
            if (row.hasColumn("license_name")) {
                productLicense.setLicenseName(row.getString("license_name"));
            }
            if (row.hasColumn("short_description")) {
                productLicense.setShortDescription(row.getString("short_description"));
            }
            if (row.hasColumn("long_description")) {
                productLicense.setLongDescription(row.getString("long_description"));
            }

            String mmcOverridePurchaseText = null;
            try {
                // If the setup wizard's purchase config gives a non-empty value here, that value
                // itself becomes the inactive button text; a NotFoundException from this chain
                // leaves the override null.
                String optionalMmcColumnToOverridePurchaseButton = AbstractSetupWizard.getPurchaseStep().getPurchaseConfig().getButtonTextOverrideMmcColumn();
                if (TextUtils2.isNotEmpty(optionalMmcColumnToOverridePurchaseButton)) {
                    getLogger().warn("Billing: Override COLUMN_PURCHASE_BUTTON_TEXT_INACTIVE with Purchase setup wiz step mmc column={}", optionalMmcColumnToOverridePurchaseButton);
                    mmcOverridePurchaseText = optionalMmcColumnToOverridePurchaseButton;
                }
            } catch (NotFoundException ignore) {
                //Does not matter we don't have the wiz step or not overriding msg
            }

            // The override wins over the stored text, and either is applied only when the row has
            // purchase_button_text_inactive. Example: with an override of "Buy" the row's value is
            // never read; with no override the row's value is used.
            if (row.hasColumn("purchase_button_text_inactive")) {
                if (TextUtils2.isEmpty2(mmcOverridePurchaseText)) {
                    mmcOverridePurchaseText = row.getString("purchase_button_text_inactive");
                }

                getLogger().warn("Wiz:Billing: license set inactive text: {}", mmcOverridePurchaseText);
                productLicense.setPurchaseButtonTextInactive(mmcOverridePurchaseText);
            }
            if (row.hasColumn("purchase_button_text_active")) {
                productLicense.setPurchaseButtonTextActive(row.getString("purchase_button_text_active"));
            }
            if (row.hasColumn("product_price")) {
                // Price is kept as text and parsed into BigDecimal, matching update, which writes
                // getPrice().toString(); a non-numeric string throws NumberFormatException.
                productLicense.setPrice(new BigDecimal(row.getString("product_price")));
            }
            if (row.hasColumn("license_level")) {
                productLicense.setLevel(row.getInteger("license_level"));
            }
            if (row.hasColumn("available_for_purchase")) {
                Long sqlite_boolean = row.getLong("available_for_purchase");
                // Only exactly 1 counts as true; 0 or any other number gives false.
                // provider_enabled below uses the same rule.
                productLicense.setAvailableForPurchase(sqlite_boolean == 1);
            }
            if (row.hasColumn("license_expiration_date")) {
                productLicense.setLicenseExpirationDate(row.getLong("license_expiration_date"), false);
            }
            if (row.hasColumn("cancelled_date")) {
                productLicense.setCancelledDate(row.getLong("cancelled_date"));
            }
            if (row.hasColumn("create_date")) {
                // Dates are stored as milliseconds, since update writes getTime(), and are wrapped
                // back into Date here; the expiration, cancelled and provider expiration columns
                // stay raw longs.
                productLicense.setCreateDate(new Date(row.getLong("create_date")));
            }
            if (row.hasColumn("update_date")) {
                productLicense.setUpdateDate(new Date(row.getLong("update_date")));
            }
            if (row.hasColumn("boku_service_id")) {
                productLicense.setBokuServiceId(row.getString("boku_service_id"));
            }
            if (row.hasColumn("product_billing")) {
                productLicense.setBillingMethod(ProductBillingMethod.valueOf(row.getString("product_billing")));
            }
            if (row.hasColumn("promo_text_1")) {
                productLicense.setPromoText01(row.getString("promo_text_1"));
            }
            if (row.hasColumn("display_sequence")) {
                productLicense.setDisplaySequence(row.getInteger("display_sequence"));
            }
            if (row.hasColumn("provider_enabled")) {
                productLicense.setAvailableOnDevice(row.getLong("provider_enabled") == 1);
            }
            if (row.hasColumn("trial_period_ms")) {
                productLicense.setTrialPeriodMs(row.getLong("trial_period_ms"));
            }
            if (row.hasColumn("mmc_purchase_report")) {
                // mmc_purchase_report holds an ordinal of SyncReason; insert writes 0, so a new
                // row maps to the first constant, and a number outside the constant range throws
                // ArrayIndexOutOfBoundsException.
                productLicense.setSyncReason(ProductLicense.SyncReason.values()[row.getInteger("mmc_purchase_report")]);
            }
            if (row.hasColumn("last_provider_expiration")) {
                productLicense.setLastVerifiedExpirationDate(row.getLong("last_provider_expiration"));
            }
            if (row.hasColumn("provider_local_price")) {
                productLicense.setFormattedLocalPrice(row.getString("provider_local_price"));
            }
            return productLicense;
        }

    }

    @Override
    public List<ProductLicense> selectAll() {
        // Returns licenses of every product, with no WHERE clause and no bound arguments.
        String selectAllLicenses = "SELECT " + StringUtils.join(columns, ", ") + " FROM licenses ORDER BY display_sequence";
        List<ProductLicense> licenses = database.query(selectAllLicenses, null, new LicenseRowMapper(settings), false);
        return licenses;
    }

    /**
     * Updates only a row that already exists for the product_id and license_id pair and returns
     * the number of rows changed. When no such row exists it returns 0 without inserting;
     * insert creates rows.
     */
    @Override
    public int update(ProductLicense license) throws SQLException {

        // The same two values bind both the lookup SELECT and the UPDATE's WHERE clause, so both
        // touch the same product_id and license_id pair.
        String[] lookupParams = {license.getProductId(), license.getLicenseId()};

        String sql = "SELECT " + StringUtils.join(columns, ", ") + " FROM licenses WHERE ";
        sql += "product_id = ? AND license_id= ?  ORDER BY display_sequence";
        // The stored row is read first, both to find whether it exists and to recover its verified
        // expiration date.
        final ProductLicense licenseDb = (ProductLicense) database.querySingle(sql, lookupParams, new LicenseRowMapper(settings), false);

        if(licenseDb == null) {
            return 0;
        }
        // A zero date is treated as unknown. When the stored date is known and the incoming one is
        // 0, the stored one is copied into the caller's license object before writing. Example:
        // stored 5000 and incoming 0 write 5000; incoming 8000 writes 8000; a stored 0 leaves the
        // incoming value as is.
        if( licenseDb.getLastVerifiedExpirationDate() != 0) {

            LOG.warn("BP verify: {} existing DB date: {}", licenseDb.getBokuServiceId(), licenseDb.getLastVerifiedExpirationDate());

            //If the incoming expiration date is not present then take the existing value
            if (license.getLastVerifiedExpirationDate() == 0) {

                // Logs the incoming date, which is 0 at this point, before it is replaced.
                LOG.warn("BP verify: set incoming verified date: {}", license.getLastVerifiedExpirationDate());
                license.setLastVerifiedExpirationDate(licenseDb.getLastVerifiedExpirationDate());
            }

        }

        ContentValues2 values = new ContentValues2();
        values.put("product_id", license.getProductId());
        values.put("license_id", license.getLicenseId());
        // The license type, price, create and update dates and billing method are dereferenced
        // while building these values, so each must be set on the incoming license.
        values.put("license_type", license.getLicenseType().toString());
        values.put("license_duration", license.getLicenseDuration());
        // Text columns take the localized getters, so the row holds the localized forms.
        values.put("license_name", license.getLocalizedLicenseName());
        values.put("short_description", license.getLocalizedShortDescription());
        values.put("long_description", license.getLocalizedLongDescription());
        values.put("purchase_button_text_inactive", license.getLocalizedPurchaseButtonTextInactive());
        values.put("purchase_button_text_active", license.getLocalizedPurchaseButtonTextActive());
        values.put("product_price", license.getPrice().toString());
        values.put("license_level", license.getLevel());
        values.put("available_for_purchase", license.isAvailableForPurchase() ? 1L : 0L);
        values.put("license_expiration_date", license.getLicenseExpirationDate());
        values.put("cancelled_date", license.getCancelledDate());
        values.put("create_date", license.getCreateDate().getTime());
        values.put("update_date", license.getUpdateDate().getTime());
        values.put("boku_service_id", license.getBokuServiceId());
        values.put("product_billing", license.getBillingMethod().toString());
        values.put("promo_text_1", license.getLocalizedPromoText());
        values.put("display_sequence", license.getDisplaySequence());
        values.put("trial_period_ms", license.getTrialPeriodMs());
        values.put("last_provider_expiration", license.getLastVerifiedExpirationDate());

        // A blank formatted price leaves provider_local_price out of the values, so the stored
        // price text is not overwritten.
        if(!StringUtils.isBlank(license.getFormattedLocalPrice())) {
            values.put("provider_local_price", license.getFormattedLocalPrice());
        }

        // Columns not put above, such as resub_deferred, mmc_purchase_report and provider_enabled,
        // are not changed by this update; the returned count is the number of rows it changed.
        int rowCount = database.update("licenses", values, "product_id = ? AND license_id= ? ", lookupParams);
        return rowCount;
    }

    /**
     * Returns every license of the given product, ordered by display sequence.
     */
    @Override
    public List<ProductLicense> selectByProduct(String productId) {
        String selectLicensesByProduct = "SELECT "+ StringUtils.join(columns, ", ")+" FROM licenses";
        selectLicensesByProduct += " WHERE product_id = ? ORDER BY display_sequence";
        // productId is bound as a parameter rather than joined into the SQL text.
        String[] selectionArgs = { productId };
        return database.query(selectLicensesByProduct, selectionArgs, new LicenseRowMapper(settings), false);
    }

    @Override
    public void insert(String productId, String licenseId, String licenseType, String licenseDuration, String licenseName,
                              String licenseDescriptionShort, String licenseDescriptionLong, String purchaseButtonTextInactive,
                              String purchaseButtonTextActive, String productPrice, int licenseLevel, boolean inAppAvailable,
                              long licenseExpiration, long cancelledDate, long createDate, long updateDate,
                              String bokuServiceId, String productBilling, String promoText, int displaySequence, long trialPeriod, boolean isResubDeferred) {
        // Builds the new row from the raw arguments, unlike update, which reads a ProductLicense;
        // last_provider_expiration, provider_local_price and provider_enabled are not set here.
        ContentValues2 values = new ContentValues2();
        values.put("product_id", productId);
        values.put("license_id", licenseId);
        values.put("license_type", licenseType);
        values.put("license_duration", licenseDuration);
        values.put("license_name", licenseName);
        values.put("short_description", licenseDescriptionShort);
        values.put("long_description", licenseDescriptionLong);
        values.put("purchase_button_text_inactive", purchaseButtonTextInactive);
        values.put("purchase_button_text_active", purchaseButtonTextActive);
        values.put("product_price", productPrice);
        values.put("license_level", licenseLevel);
        values.put("available_for_purchase", inAppAvailable ? 1L : 0L);
        values.put("license_expiration_date", licenseExpiration);
        values.put("cancelled_date", cancelledDate);
        values.put("create_date", createDate);
        values.put("update_date", updateDate);
        values.put("boku_service_id", bokuServiceId);
        values.put("product_billing", productBilling);
        values.put("promo_text_1", promoText);
        values.put("display_sequence", displaySequence);
        values.put("trial_period_ms", trialPeriod);
        // resub_deferred is written only here; update never puts it into its values.
        values.put("resub_deferred", isResubDeferred);
        // A new row starts at SyncReason ordinal 0, the first constant when the mapper reads it
        // back.
        values.put("mmc_purchase_report", 0);
        database.insert("licenses", values);
    }

    @Override
    public void reset() {
        // No WHERE clause or arguments are given, so the delete is not limited to any product; the
        // count it returns is logged.
        int num = database.delete("licenses", null, null);
        LOG.info("Deleted "+num+" rows from licenses");
    }

}
