/*
 * Serializable model of one product license. Expiry is held as millisecond timestamps: expired()
 * adds a grace period for uncancelled subscriptions, and lastVerifiedExpirationDate records
 * whether the current expiration was confirmed. The copy constructor fills every field from a
 * ProductLicenseForClient, resets verification, and can grant a fresh expiration counted from now.
 * Cancellation is a nonzero cancelledDate. Other helpers derive a SOC from the service id, check
 * the required fields for null, and classify in-app purchase types.
 */
package com.velledex;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.utilities.logging.MoboLogger;

import core.util.text.builder.MessageBuilder;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class ProductLicense implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Threshold for the display sequence in the copy constructor. Values below it count toward
     * hiding the license.
     */
    public static final int DEFAULT_DEV_OPTION_MIN = 0;
    /**
     * Number of trailing characters of the service id that getSocFromServiceId returns.
     */
    private static final int SOC_LENGTH = 8;
    /**
     * Fixed set of types that isInAppPurchase tests against. A null type is not in it, so
     * isInAppPurchase returns false.
     */
    private static final Set<LicenseType> IAP_LICENSES = new HashSet<LicenseType>() {{
        add(LicenseType.SUBSCRIPTION);
        add(LicenseType.SINGLE_REGULAR);
        add(LicenseType.SOC_SUBSCRIPTION);
        add(LicenseType.SOC_SINGLE);
    }};

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ProductLicense.class.getSimpleName());

    /**
     * Report kinds stored on the license. getValue gives the number that toString prints, and the
     * copy constructor starts every license at NOT_NEEDED.
     */
    public enum MMC_REPORT_TYPE {
        NOT_NEEDED(0), PURCHASE(1), EXPIRATION(2), UNSUBSCRIBE(3);
        private final int value;

        MMC_REPORT_TYPE(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Extra milliseconds that expired() allows uncancelled SUBSCRIPTION and SOC_SUBSCRIPTION
     * licenses past their expiration date.
     */
    private final long subExpirationGracePeriodMS;

    /**
     * Sets only the grace period. All other fields keep Java defaults (null, 0, false) until
     * setters or the copy constructor fill them.
     */
    public ProductLicense(long newSubExpirationGracePeriodMS) {
        this.subExpirationGracePeriodMS = newSubExpirationGracePeriodMS;
    }

    private String productId;
    private String licenseId;
    private LicenseType licenseType;
    private String licenseDuration;
    private String licenseName;
    private String shortDescription;
    private String longDescription;
    private String promoText01;
    private String purchaseButtonTextActive;
    private String purchaseButtonTextInactive;
    private BigDecimal productPrice;
    private Long oid;
    private int licenseLevel;
    private boolean availableForPurchase;
    private boolean availableOnDevice;
    private boolean resubscribed;
    private boolean invisibleLicense;
    private int displaySequence;
    private long rowVersion;

    // millisecond time stamp if applicable, 0 otherwise
    private long licenseExpirationDate;
    // A date stamp when the license is canceled, a non-zero value means license is canceled, 0 otherwise
    private long cancelledDate;
    // trial period in milliseconds
    private long trialPeriodMS;
    /**
     * True only when there is an expiration date and it equals the last verified one. For example,
     * after setLicenseExpirationDate(5000, true) it is true, and a later
     * setLicenseExpirationDate(6000, false) makes it false until 6000 is verified.
     */
    public boolean hasVerifiedExpiration() {
        return (licenseExpirationDate > 0 && licenseExpirationDate == lastVerifiedExpirationDate);
    }

    /**
     * Updated by setLicenseExpirationDate when verified is true, and reset to 0 by the copy
     * constructor.
     */
    private long lastVerifiedExpirationDate;

    /**
     * Returns the time of product expiration in milliseconds
     * @return Expiration date in millis, 0 if no expiration date.
     */
    public long getLicenseExpirationDate() {
        return licenseExpirationDate;
    }
    /**
     * With verified false only the expiration changes, so a new value stops matching the last
     * verified one.
     */
    public void setLicenseExpirationDate(long newValue, boolean verified) {
        licenseExpirationDate = newValue;
        if (verified) {
            setLastVerifiedExpirationDate(newValue);
        }
    }
    /**
     * Whole days left, rounded down. It is 0 when there is no date or the date has passed. For
     * example, an expiration 1.5 days ahead gives 1.
     */
    public int daysUntilExpirationDate() {
        long expirationDate = getLicenseExpirationDate();
        if ( expirationDate > 0 ) {
            long now = System.currentTimeMillis();
            if ( expirationDate > now ) {
                long diffMS = expirationDate - now;
                diffMS = Math.abs(diffMS);
                // 86,400,000 ms per day
                final long MS_PER_DAY = 86400000;
                return (int)(diffMS/MS_PER_DAY);
            }
        }
        return 0;
    }

    /**
     * Compares the current time with the expiration plus any grace period. A cancelled
     * subscription gets no grace. A license with no expiration (0) keeps expire at 0 and so
     * reports expired.
     */
    public boolean expired() {
        long expire = licenseExpirationDate;
        if ( expire > 0 ) {
            // For example, with expiration T and a 3-day grace period, an uncancelled subscription
            // expires after T plus 3 days, but once cancelled it expires after T.
            if (((licenseType == LicenseType.SUBSCRIPTION)||(licenseType == LicenseType.SOC_SUBSCRIPTION)) && cancelledDate == 0) {
                expire += subExpirationGracePeriodMS;
                LOGGER.warn("License: expirationDate: {} using gracePeriod: {}", licenseExpirationDate, expire);
            } else {
                LOGGER.warn("License: expirationDate: {} no grace period", licenseExpirationDate);
            }
        }

        // The test is strict, so a license is not expired at the exact millisecond of its
        // expiration.
        return System.currentTimeMillis() > expire;
    }
    public long getTrialPeriodMS() {
        return trialPeriodMS;
    }
    public void setTrialPeriodMS(long trialPeriodMS) {
        this.trialPeriodMS = trialPeriodMS;
    }
    private Date createDate;
    private Date updateDate;
    private String msisdn;
    private String bokuServiceId;
    private ProductBillingMethod productBillingMethod;
    /**
     * Set to NOT_NEEDED by the copy constructor but left null by the single-argument constructor.
     */
    private MMC_REPORT_TYPE reportLicenseToMMC;

    public boolean isAvailableForPurchase() {
        return availableForPurchase;
    }
    public String getBokuServiceId() {
        return bokuServiceId;
    }
    public long getCancelledDate() {
        return cancelledDate;
    }
    public Date getCreateDate() {
        return createDate;
    }

    public int getDisplaySequence() {
        return displaySequence;
    }

    /**
     * Used to check if we want to hide the license from the user.
     */
    public boolean isInvisibleLicense() {
        // A negative display sequence hides the license even when the flag is false.
        return invisibleLicense || displaySequence < 0;
    }

    public long getLastVerifiedExpirationDate() {
        return lastVerifiedExpirationDate;
    }
    //getters
    public String getLicenseDuration() {
        return licenseDuration;
    }
    public String getLicenseId() {
        return licenseId;
    }
    public int getLicenseLevel() {
        return licenseLevel;
    }
    public String getLicenseName() {
        return licenseName;
    }
    public LicenseType getLicenseType() {
        return licenseType;
    }
    public String getLongDescription() {
        return longDescription;
    }
    public String getMsisdn() {
        return msisdn;
    }
    public Long getOid() {
        return oid;
    }
    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }
    public String getProductId() {
        return productId;
    }
    public BigDecimal getProductPrice() {
        return productPrice;
    }
    public String getPromoText01() {
        return promoText01;
    }
    public String getPurchaseButtonTextActive() {
        return purchaseButtonTextActive;
    }
    public String getPurchaseButtonTextInactive() {
        return purchaseButtonTextInactive;
    }
    public String getShortDescription() {
        return shortDescription;
    }
    public Date getUpdateDate() {
        return updateDate;
    }
    public boolean isResubscribed() {
        return resubscribed;
    }
    /**
     * Differs from isCancelled only for negative dates: -1 gives isCancelled true but
     * hasCancelledDate false.
     */
    public boolean hasCancelledDate() {
        return (this.cancelledDate > 0);
    }
    public boolean isCancelled() {
        return (this.cancelledDate != 0);
    }
    public boolean isAvailableOnDevice() {
        return availableOnDevice;
    }
    public long getRowVersion() {
        return rowVersion;
    }

    //setters
    public void setLicenseDuration(String licenseDuration) {
        this.licenseDuration = licenseDuration;
    }
    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }
    public void setLicenseLevel(int licenseLevel) {
        this.licenseLevel = licenseLevel;
    }
    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }
    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }
    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
    public void setOid(Long oid) {
        this.oid = oid;
    }
    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
        this.productBillingMethod = productBillingMethod;
    }
    public void setProductId(String productId) {
        this.productId = productId;
    }
    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }
    public void setPromoText01(String promoText01) {
        this.promoText01 = promoText01;
    }
    public void setPurchaseButtonTextActive(String purchaseButtonTextActive) {
        this.purchaseButtonTextActive = purchaseButtonTextActive;
    }
    public void setPurchaseButtonTextInactive(String purchaseButtonTextInactive) {
        this.purchaseButtonTextInactive = purchaseButtonTextInactive;
    }
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }
    public void setAvailableForPurchase(boolean availableForPurchase) {
        this.availableForPurchase = availableForPurchase;
    }
    public void setAvailableOnDevice(boolean availableOnDevice) {
        this.availableOnDevice = availableOnDevice;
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
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
    public void setResubscribed(boolean resubscribed) {
        this.resubscribed = resubscribed;
    }
    public void setInvisibleLicense(boolean invisibleLicense) {
        this.invisibleLicense = invisibleLicense;
    }
    public void setDisplaySequence(int displaySequence) {
        this.displaySequence = displaySequence;
    }
    public void setLastVerifiedExpirationDate(long lastCheckedExpirationDate) {
        this.lastVerifiedExpirationDate = lastCheckedExpirationDate;
    }
    public MMC_REPORT_TYPE getReportLicenseToMMC() {
        return reportLicenseToMMC;
    }
    public void setReportLicenseToMMC(MMC_REPORT_TYPE reportLicenseToMMC) {
        this.reportLicenseToMMC = reportLicenseToMMC;
    }
    public void setRowVersion(long rowVersion) {
        this.rowVersion = rowVersion;
    }
    public boolean isInAppPurchase() {
        return IAP_LICENSES.contains(licenseType);
    }
    @Override
    public String toString() {
        // Formats with the default locale and time zone.
        SimpleDateFormat myDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        // Dereferences reportLicenseToMMC and formats createDate and updateDate directly, so those
        // three must be set before calling. Expiration and cancel dates of 0 print as No instead
        // of a date.
        StringBuilder sb = MessageBuilder.builderOf("Product ID: ").append(productId)
                .append(" availableForPurchase: ").append(availableForPurchase)
                .append(" licenseId: ").append(licenseId)
                .append(" licenseType: ").append(licenseType)
                .append(" licenseDuration: ").append(licenseDuration)
                .append(" licenseName: ").append(licenseName)
                .append(" Price: ").append(productPrice).append(" Level: ").append(licenseLevel)
                .append(" displaySequence: ").append(displaySequence)
                .append(" licenseExpirationDate: ").append(licenseExpirationDate == 0 ? "No" : myDateFormat.format(new Date(licenseExpirationDate)))
                .append(" Cancelled: ").append((cancelledDate == 0 ? "No" : myDateFormat.format(new Date(cancelledDate))))
                .append(" createDate: ").append(myDateFormat.format(createDate))
                .append(" updateDate: ").append(myDateFormat.format(updateDate))
                .append(" msisdn: ").append(msisdn)
                .append(" Service Id: ").append(bokuServiceId)
                .append(" shortDescription: ").append(shortDescription)
                .append(" longDescription: ").append(longDescription)
                .append(" purchaseButtonTextInactive: ").append(purchaseButtonTextInactive)
                .append(" purchaseButtonTextActive: ").append(purchaseButtonTextActive)
                .append(" promoText01: ").append(promoText01)
                .append(" productBillingMethod: ").append(productBillingMethod == null ? "null" : productBillingMethod.name())
                .append(", isResubscribed: ").append(resubscribed)
                .append(", availableOnDevice: ").append(availableOnDevice)
                .append(", rowVersion: ").append(rowVersion)
                .append(", trialPeriodMS: ").append(trialPeriodMS)
                .append(", reportToMmc").append(reportLicenseToMMC.getValue())
                .append(", lastExpirationDate").append(lastVerifiedExpirationDate);

        return sb.toString();
    }
    /**
     * Returns the last SOC_LENGTH characters of the service id. For example, ABCDEFGHIJ gives
     * CDEFGHIJ. A shorter id makes the start index negative, and the exception returns it whole. A
     * null id is not handled here.
     */
    public String getSocFromServiceId(){
        try {
            return bokuServiceId.substring(bokuServiceId.length() - SOC_LENGTH);
        } catch (StringIndexOutOfBoundsException e) {
            // service id shorter than a SOC: use it as is
            return bokuServiceId;
        }
    }

    /**
     * Checks only for null on eight required fields. Empty strings and a zero price still count as
     * valid.
     */
    public boolean licenseIsValid() {
        // check params here
        boolean isProductIdValid = (productId != null) ? true: false;
        boolean isLicenseIdValid = (licenseId != null) ? true: false;
        boolean isLicenseTypeValid = (licenseType != null) ? true: false;
        boolean isLicenseDurationValid = (licenseDuration != null) ? true: false;
        boolean isLicenseNameValid = (licenseName != null) ? true: false;
        boolean isProductPriceValid = (productPrice != null) ? true: false;
        boolean isBokuServiceIdValid = (bokuServiceId != null) ? true: false;
        boolean isProductBillingMethodValid = (productBillingMethod != null) ? true: false;

        boolean isValid = (isProductIdValid
                && isLicenseIdValid
                && isLicenseTypeValid
                && isLicenseDurationValid
                && isLicenseNameValid
                && isProductPriceValid
                && isBokuServiceIdValid
                && isProductBillingMethodValid);
        return isValid;
    }

    /**
     * Copies every field from the client object. The expiration is stored unverified and
     * lastVerifiedExpirationDate is reset, so hasVerifiedExpiration is false unless enableLicense
     * runs.
     */
    public ProductLicense(ProductLicenseForClient productLicenseForClient, long newSubExpirationGracePeriodMS, long enableLicenseWithDuration) {
        this(newSubExpirationGracePeriodMS);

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
        setProductPrice(productLicenseForClient.getProductPrice());
        setLicenseLevel(productLicenseForClient.getLicenseLevel());
        setAvailableForPurchase(productLicenseForClient.isAvailableForPurchase());
        setLicenseExpirationDate(productLicenseForClient.getLicenseExpirationDate(), false);
        setCancelledDate(productLicenseForClient.getCancelledDate());
        setCreateDate(productLicenseForClient.getCreateDate());
        setUpdateDate(productLicenseForClient.getUpdateDate());
        setMsisdn(productLicenseForClient.getMsisdn());
        setBokuServiceId(productLicenseForClient.getBokuServiceId());
        setProductBillingMethod(productLicenseForClient.getProductBillingMethod());
        setResubscribed(productLicenseForClient.isResubscribed());
        setPromoText01(productLicenseForClient.getPromoText01());
        setDisplaySequence(productLicenseForClient.getDisplaySequence());
        // The flag is stored only when the client marks the license invisible and its sequence is
        // below zero. Together with isInvisibleLicense, a license built here is hidden exactly
        // when its display sequence is negative.
        setInvisibleLicense(productLicenseForClient.isInvisibleLicense() && productLicenseForClient.getDisplaySequence() < DEFAULT_DEV_OPTION_MIN);  // hide the product if display is set to negative value
        setRowVersion(productLicenseForClient.getRowVersion());
        setReportLicenseToMMC(MMC_REPORT_TYPE.NOT_NEEDED);
        setLastVerifiedExpirationDate(0);

        // Zero keeps the client's expiration. Any other value replaces it with a fresh one counted
        // from now.
        if(enableLicenseWithDuration != 0) {
            enableLicense(enableLicenseWithDuration);
        }
    }

    /**
     * Converts the value with TimeUnit.MINUTES, so 30 gives an expiration 1,800,000 ms after now.
     * The expiration is marked verified and any cancellation is cleared.
     */
    private void enableLicense(long start_licenseForSeconds) {
        long now = System.currentTimeMillis();
        setLicenseExpirationDate(now+ TimeUnit.MINUTES.toMillis(start_licenseForSeconds), true);
        setCancelledDate(0);
    }
}
