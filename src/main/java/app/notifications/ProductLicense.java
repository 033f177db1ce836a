/*
 * Holds one product license as received from the client messaging model, plus local state for
 * display and expiry tracking. The copying constructor maps each field of a
 * ProductLicenseForClient through the setters. Along the way the inactive purchase button text may
 * be replaced by a setup wizard override, and a non-zero deferral moves the expiry forward. Expiry
 * is judged by isExpired against the last verified date when one is set, otherwise the license
 * date, with a grace period added for uncancelled subscriptions. The localized getters share one
 * path: text config lookup, optional UI localizer, then price substitution from getDisplayPrice.
 */
package app.notifications;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.apache.commons.StringUtils;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import setupwizard.AbstractSetupWizard;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import app.core.TextUtils2;

/**
 * Product license representation for client APIs.
 */


public class ProductLicense implements Serializable {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProductLicense.class.getSimpleName());

    /**
     * Anonymous HashSet subclass filled in its initializer; isSubscriptionLicense is a plain
     * membership test on it. Note that isExpired applies the grace period to only two of these
     * four types.
     */
    public static final Set SUBSCRIPTION_LICENSE_TYPES = new HashSet() {{
        add(LicenseType.SUBSCRIPTION);
        add(LicenseType.SINGLE_REGULAR);
        add(LicenseType.SOC_SUBSCRIPTION);
        add(LicenseType.SOC_SINGLE);
    }};

    /**
     * Leaves every other field at its Java default, so dates are 0, flags false and references
     * null until set.
     */
    public ProductLicense(long subExpirationGracePeriodMs) {
        super();
        this.subExpirationGracePeriodMs = subExpirationGracePeriodMs;
    }

    public Long oid;
    public String productId;
    public BigDecimal price;                                  // eg $ 9.99
    public String msisdn;
    public String bokuServiceId;
    public String licenseId;
    public LicenseType licenseType;
    public String licenseName;
    public int level;
    public int displaySequence;
    public String licenseDuration;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis; 0 means no expiration is set.
     */
    public long licenseExpirationDate;
    /**
     * Epoch milliseconds; 0 means not cancelled, and isExpired grants the subscription grace
     * period only while it is 0.
     */
    public long cancelledDate;
    public Date createDate;
    public Date updateDate;
    public String promoText01;
    public String shortDescription;
    public String longDescription;
    public String purchaseButtonTextInactive;                 //as defined in content (not localized)
    public String purchaseButtonTextActive;
    public boolean availableOnDevice;
    public boolean availableForPurchase;
    public ProductBillingMethod billingMethod;
    public long rowVersion;
    public long trialPeriodMs;
    public boolean resubscribed;
    public SyncReason syncReason;
    /**
     * When non-zero, this date rather than licenseExpirationDate is the one isExpired checks;
     * setLicenseExpirationDate copies into it only when asked to.
     */
    public long lastVerifiedExpirationDate;
    public String formattedLocalPrice;                       // formatted local price string
    public boolean resubDeferred;
    public final long subExpirationGracePeriodMs;             // grace period added to a subscription's expiration date
    /**
     * Transient, so it is not serialized; after deserialization it is null and localize skips the
     * UI localization step.
     */
    public transient UiHelper localizer;

    public Date getUpdateDate() {
        return updateDate;
    }

    public boolean isCancelled() {
        // Tests for a positive date, whereas hasCancelledDate tests for any non-zero one, so a
        // negative value counts for the latter only.
        return cancelledDate > 0;
    }

    // true when the expiration date is set and equals the last verified expiration date
    public boolean isExpirationUnchanged() {
        return licenseExpirationDate > 0 && licenseExpirationDate == lastVerifiedExpirationDate;
    }

    public boolean isAvailableForPurchase() {
        return availableForPurchase;
    }

    public boolean isAvailableOnDevice() {
        return availableOnDevice;
    }

    public boolean hasCancelledDate() {
        return cancelledDate != 0;
    }

    public boolean isHidden() {
        // Any negative display sequence hides the product; 0 and up are shown, subject to the
        // license type check in isDisplayable.
        return displaySequence < 0;
    }

    public boolean isSubscriptionLicense() {
        return SUBSCRIPTION_LICENSE_TYPES.contains(licenseType);
    }

    public boolean isResubDeferred() {
        return resubDeferred;
    }

    /**
     * Should we defer the resubscribe?
     * Defer if we are deferred and the license expiration date has not passed yet
     *
     * @return should defer
     */
    public boolean shouldDeferResub() {
        // For example, with resubDeferred set and an expiration one hour ahead this returns true.
        // Once the clock passes the expiration date it returns false, even though the flag stays
        // set.
        if (resubDeferred && (System.currentTimeMillis() < licenseExpirationDate)) {
            LOG.warn("deferResub license id: {} expDate: {}", licenseId, licenseExpirationDate);
            return true;
        }
        return false;
    }

    public boolean isResubscribed() {
        return resubscribed;
    }

    /**
     * Product is displayable only if it is not hidden and not a service plan.
     *
     * @return true if the product can be displayed, false otherwise.
     */
    public boolean isDisplayable() {
        return !isHidden() && this.licenseType != LicenseType.SERVICE_PLAN;
    }

    public void setAvailableForPurchase(boolean availableForPurchase) {
        this.availableForPurchase = availableForPurchase;
    }

    public void setAvailableOnDevice(boolean availableOnDevice) {
        this.availableOnDevice = availableOnDevice;
    }

    /**
     * Set the formatted local price if non-empty and different from the current one
     *
     * @param localPrice formatted local price
     */
    public void setFormattedLocalPrice(String localPrice) {
        // Null or empty input is ignored and the current price kept; passing the same string again
        // changes nothing and logs nothing.
        if (StringUtils.isNotEmpty(localPrice) && !StringUtils.equals(formattedLocalPrice, localPrice)) {
            ProductLicense.LOG.warn("billingProviderLocalPrice now: {} was: {}", localPrice, this.formattedLocalPrice);
            this.formattedLocalPrice = localPrice;
        }
    }

    public void setBokuServiceId(String bokuServiceId) {
        this.bokuServiceId = bokuServiceId;
    }

    public void setCancelledDate(long cancelledDate) {
        this.cancelledDate = cancelledDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public void setDisplaySequence(int sequence) {
        this.displaySequence = sequence;
    }

    public void setLastVerifiedExpirationDate(long lastVerifiedExpirationDate) {
        this.lastVerifiedExpirationDate = lastVerifiedExpirationDate;
    }

    public void setLicenseDuration(String licenseDuration) {
        this.licenseDuration = licenseDuration;
    }

    public void setLicenseExpirationDate(long licenseExpirationDate, boolean updateLastExpirationDate) {
        this.licenseExpirationDate = licenseExpirationDate;
        // With true both dates move together, so isExpirationUnchanged then returns true for any
        // positive date.
        if (updateLastExpirationDate) {
            setLastVerifiedExpirationDate(licenseExpirationDate);
        }
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * A null key returns null. Otherwise the key is looked up in LocalizedTextConfig and passed
     * through the localizer if one is set. Every %%PRICE%% in the result is then replaced by the
     * display price: with formattedLocalPrice null and price 9.99, a text of 'Only %%PRICE%%'
     * becomes 'Only 9.99'. With no price at all the placeholder stays in the text.
     */
    public String localize(String key) {
        if (key != null) {
            key = LocalizedTextConfig.get(key);
            if (this.localizer != null) {
                key = localizer.localizeText(key);
            }
            String price = getDisplayPrice();
            if (price != null) {
                key = key.replace("%%PRICE%%", price);
            }
        }
        return key;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public final void deferExpiration(long expirationDeferralMs) {
        // The new date is counted from now, not from the old expiration date.
        long expirationDate = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(expirationDeferralMs);
        // Writing both dates and clearing the cancel date means isExpired uses this new date and,
        // for subscription types, adds the grace period to it.
        setLicenseExpirationDate(expirationDate, true);
        setCancelledDate(0);
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    /** The licence has an expiration date. */
    public boolean hasExpiration() {
        return licenseExpirationDate > 0;
    }

    /** A purchase can be offered for this licence: it can be bought and is not in force. */
    public boolean canShowPurchaseAlert() {
        return isAvailableForPurchase() && isExpired();
    }

    public boolean isExpired() {

        // Prefers the last verified date; the license date is used only while the verified one is
        // 0.
        long expirationDateToCheck = lastVerifiedExpirationDate != 0 ? lastVerifiedExpirationDate : licenseExpirationDate;

        // A date of 0 or below skips the grace period and stays as is, so the comparison below
        // treats a license with no expiration date as expired.
        if (expirationDateToCheck > 0) {
            // Only SUBSCRIPTION and SOC_SUBSCRIPTION get the grace period, and only with no cancel
            // date. For example, an expiry of 1,000,000 ms with a grace of 86,400,000 ms is
            // checked against 87,400,000 ms, while a cancelled subscription is checked against
            // 1,000,000 ms.
            if ((licenseType == LicenseType.SUBSCRIPTION
                    || licenseType == LicenseType.SOC_SUBSCRIPTION) && cancelledDate == 0) {
                //subscription without a cancelled date - use subscription grace period

                expirationDateToCheck = expirationDateToCheck + subExpirationGracePeriodMs;
                LOG.warn("License: id={}, expirationDate={} using gracePeriod={}", licenseId, licenseExpirationDate,
                        expirationDateToCheck);
            } else {
                LOG.warn("License: id={}, expirationDate={} no grace period", licenseId, licenseExpirationDate);
            }
        }

        // Only a clock reading strictly later than the checked date counts as expired, so a
        // reading equal to it does not.
        final boolean expired = (System.currentTimeMillis() > expirationDateToCheck) ? true : false;
        LOG.debug("License: id={}, isExpired={}, lastVerifiedExpirationDate={}, licenseExpirationDate={}, subExpirationGracePeriodMS={}, expirationDateToCheck={}",
                licenseId, expired, lastVerifiedExpirationDate, licenseExpirationDate, subExpirationGracePeriodMs,
                expirationDateToCheck);

        return expired;
    }

    public void setOid(Long oid) {
        this.oid = oid;
    }

    public String getFormattedLocalPrice() {

        return formattedLocalPrice;
    }

    public void setBillingMethod(ProductBillingMethod billingMethod) {
        this.billingMethod = billingMethod;
    }

    public String getBokuServiceId() {
        return bokuServiceId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public long getCancelledDate() {
        return cancelledDate;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setPromoText01(String promoText01) {
        this.promoText01 = promoText01;
    }

    public int getDisplaySequence() {
        return displaySequence;
    }

    public void setPurchaseButtonTextActive(String purchaseButtonTextActive) {
        this.purchaseButtonTextActive = purchaseButtonTextActive;
    }

    public long getLastVerifiedExpirationDate() {
        return lastVerifiedExpirationDate;
    }

    public void setPurchaseButtonTextInactive(String purchaseButtonTextInactive) {
        try {
            // Looks up a button text override from the setup wizard's purchase step config; a
            // non-empty override replaces the text given by the caller.
            final String override = AbstractSetupWizard.getPurchaseStep().getPurchaseConfig().getButtonTextOverrideMmcColumn();
            if (TextUtils2.isNotEmpty(override)) {
                LOG.warn("Billing: setPurchaseButtonTextInactive Override COLUMN_PURCHASE_BUTTON_TEXT_INACTIVE with Purchase setup wiz step mmc column={}", override);
                purchaseButtonTextInactive = override;
            }
        } catch (NotFoundException e) {
            // no purchase step available: keep the given text
        }
        // Reached in both cases, so this field ends up with either the override or the caller's
        // text.
        this.purchaseButtonTextInactive = purchaseButtonTextInactive;
    }

    public String getLicenseDuration() {
        return licenseDuration;
    }

    public void setSyncReason(SyncReason reason) {
        syncReason = reason;
    }

    public long getLicenseExpirationDate() {
        return licenseExpirationDate;
    }

    public void setResubDeferred(boolean deferResub) {
        resubDeferred = deferResub;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setResubscribed(boolean resubscribed) {
        this.resubscribed = resubscribed;
    }

    public int getLevel() {
        return level;
    }

    public void setRowVersion(long rowVersion) {
        this.rowVersion = rowVersion;
    }

    public String getLocalizedLicenseName() {
        return localize(this.licenseName);
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setTrialPeriodMs(long trialPeriodMs) {
        this.trialPeriodMs = trialPeriodMs;
    }

    public String getLocalizedLongDescription() {

        return localize(this.longDescription);
    }

    public void setLocalizer(UiHelper localizer) {
        this.localizer = localizer;
    }

    /**
     * Prefers the formatted local price, falls back to the BigDecimal's toString, and returns null
     * when neither is set; localize relies on that null to leave %%PRICE%% untouched.
     */
    public String getDisplayPrice() {
        if (this.formattedLocalPrice != null) {
            return formattedLocalPrice;
        } else if (this.price != null) {
            return price.toString();
        }
        return null;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public ProductBillingMethod getBillingMethod() {
        return billingMethod;
    }

    public String getProductId() {
        return productId;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public String getLocalizedPromoText() {
        // i18n as needed
        // returns the promo text
        return localize(this.promoText01);
    }

    public String getLocalizedPurchaseButtonTextActive() {
        // i18n as needed
        // returns the purchase text for active
        return localize(this.purchaseButtonTextActive);
    }

    public String getLocalizedPurchaseButtonTextInactive() {
        // i18n as needed
        // returns inactive  purchase text
        return localize(this.purchaseButtonTextInactive);
    }

    public SyncReason getSyncReason() {
        return syncReason;
    }

    public String getLocalizedShortDescription() {
        // i18n as needed
        // returns product short description
        return localize(this.shortDescription);
    }

    public long getTrialPeriodMs() {
        return trialPeriodMs;
    }

    /**
     * Copies each client field through its setter, so the purchase button override in
     * setPurchaseButtonTextInactive also applies here.
     */
    public ProductLicense(ProductLicenseForClient productLicenseForClient, long subExpirationGracePeriodMs, long expirationDeferralMS) {
        super();
        this.subExpirationGracePeriodMs = subExpirationGracePeriodMs;
        setOid(productLicenseForClient.getOid());
        setProductId(productLicenseForClient.getProductId());
        setLicenseId(productLicenseForClient.getLicenseId());
        setLicenseType(productLicenseForClient.getLicenseType());
        setLicenseDuration(productLicenseForClient.getLicenseDuration());
        setLicenseName(productLicenseForClient.getLicenseName());
        setShortDescription(productLicenseForClient.getShortDescription());
        setLongDescription(productLicenseForClient.getLongDescription());
        setPurchaseButtonTextInactive(productLicenseForClient.getPurchaseButtonTextInactive());
        setPurchaseButtonTextActive(productLicenseForClient.getPurchaseButtonTextActive());
        setPrice(productLicenseForClient.getProductPrice());
        setLevel(productLicenseForClient.getLicenseLevel());
        setAvailableForPurchase(productLicenseForClient.isAvailableForPurchase());
        // Passes false so the verified date is not set from the client value; it is cleared to 0
        // just below, which leaves isExpired checking the client's license date.
        setLicenseExpirationDate(productLicenseForClient.getLicenseExpirationDate(), false);
        setCancelledDate(productLicenseForClient.getCancelledDate());
        setCreateDate(productLicenseForClient.getCreateDate());
        setUpdateDate(productLicenseForClient.getUpdateDate());
        setMsisdn(productLicenseForClient.getMsisdn());
        setBokuServiceId(productLicenseForClient.getBokuServiceId());
        setBillingMethod(productLicenseForClient.getProductBillingMethod());
        setResubscribed(productLicenseForClient.isResubscribed());
        setPromoText01(productLicenseForClient.getPromoText01());
        setDisplaySequence(productLicenseForClient.getDisplaySequence());
        setRowVersion(productLicenseForClient.getRowVersion());
        setSyncReason(SyncReason.NOT_NEEDED);
        setLastVerifiedExpirationDate(0);
        setResubDeferred(productLicenseForClient.isResubDeferred());
        // A zero deferral keeps the client's dates. Any other value replaces them via
        // deferExpiration, which also sets the verified date and clears the cancel date copied
        // above.
        if (expirationDeferralMS != 0) {
            deferExpiration(expirationDeferralMS);
        }
    }

    @Override
    public String toString() {
        // Built per call because SimpleDateFormat instances hold mutable state. Expiration and
        // cancel dates of 0 print as No, but createDate, updateDate and syncReason are
        // dereferenced directly, so they must be set before this is called.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        return "Product ID: " + productId +
                " availableForPurchase: " + availableForPurchase +
                " licenseId: " + licenseId +
                " licenseType: " + licenseType +
                " licenseDuration: " + licenseDuration +
                " licenseName: " + licenseName +
                " Price: " + price +
                " Level: " + level +
                " displaySequence: " + displaySequence +
                " licenseExpirationDate: " + (licenseExpirationDate == 0 ? "No" : dateFormat.format(new Date(licenseExpirationDate))) +
                " Cancelled: " + (cancelledDate != 0 ? dateFormat.format(new Date(cancelledDate)) : "No") +
                " createDate: " + dateFormat.format(createDate) +
                " updateDate: " + dateFormat.format(updateDate) +
                " msisdn: " + msisdn +
                " Service Id: " + bokuServiceId +
                " shortDescription: " + shortDescription +
                " longDescription: " + longDescription +
                " purchaseButtonTextInactive: " + purchaseButtonTextInactive +
                " purchaseButtonTextActive: " + purchaseButtonTextActive +
                " promoText01: " + promoText01 +
                " productBillingMethod: " + (billingMethod == null ? "null" : billingMethod.name()) +
                ", isResubscribed: " + resubscribed +
                ", availableOnDevice: " + availableOnDevice +
                ", rowVersion: " + rowVersion +
                ", trialPeriodMS: " + trialPeriodMs +
                ", reportToMmc" + syncReason.getValue() +
                ", lastExpirationDate" + lastVerifiedExpirationDate +
                ", formattedLocalPrice" + formattedLocalPrice +
                ", resubDeferred" + resubDeferred;
    }

    /**
     * Each constant carries a fixed int code, 0 to 3, exposed by getValue and printed by toString
     * as the sync reason.
     */
    public static enum SyncReason {
        NOT_NEEDED(0), // default
        PURCHASE(1), // Purchase made.
        EXPIRATION(2), // license has expired
        UNSUBSCRIBE(3); // User unsubscribed.

        public final int value;

        private SyncReason(int value) {
            this.value = value;
        }

        /**
         * Returns a new array on each call, in the same order as values().
         */
        public static SyncReason[] getAll() {
            return new SyncReason[]{NOT_NEEDED, PURCHASE, EXPIRATION, UNSUBSCRIBE};
        }

        public int getValue() {
            return value;
        }
    }

}
