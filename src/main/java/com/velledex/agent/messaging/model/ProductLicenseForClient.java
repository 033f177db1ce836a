/*
 * Holds one product license as sent to a client: product texts, price and billing details, license
 * identity and timing, subscription flags and a PAL state, all set and read through plain
 * accessors. Instances are Serializable, so the whole record can be written and read as one
 * object. Besides the accessors, expired() compares the stored expiration time with the system
 * clock, licenseIsValid() checks that the fields a purchase depends on are present, and toString()
 * renders every field on one line.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProductLicenseForClient implements Serializable
{
    /**
     * Fixed explicitly so the serialized form does not depend on a compiler-computed version;
     * changing it makes instances serialized before the change fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Every String starts as null; licenseIsValid requires five of them (productId, licenseId,
     * licenseDuration, licenseName, bokuServiceId) to be non-null, while the rest may stay null.
     */
    private String productId, shortDescription, longDescription, licenseId, licenseDuration, licenseName, msisdn,
            purchaseButtonTextInactive, purchaseButtonTextActive, promoText01, bokuServiceId, verificationToken;
    /**
     * Null until set; toString prints null for them instead of formatting.
     */
    private Date createDate, updateDate;
    /**
     * Default to 0 when never set, and no range is enforced.
     */
    private int licenseLevel, displaySequence;
    /**
     * A null price makes licenseIsValid return false.
     */
    private BigDecimal productPrice;
    private LicenseType licenseType;
    private ProductBillingMethod productBillingMethod;
    private ProductLicenseState palProductLicenseState;
    /**
     * Boxed, so it can be null, unlike palOid, which defaults to 0.
     */
    private Long oid;
    private boolean availableForPurchase, resubscribed, invisibleLicense, resubDeferred;
    /**
     * The two date fields are epoch milliseconds, as expired() and toString pass them to
     * System.currentTimeMillis comparisons and new Date(long); toString treats 0 as not set.
     */
    private long licenseExpirationDate, cancelledDate, palOid, rowVersion;
    	
    /**
     * Strictly later than the expiration counts as expired: with licenseExpirationDate 1000, a
     * clock of 1000 gives false and 1001 gives true. An unset value of 0 is earlier than any
     * current time, so it always reads as expired.
     */
    public boolean expired() {
    	if (System.currentTimeMillis() > licenseExpirationDate)
    		return true;
    	return false;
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

	public String getLicenseDuration() {
		return licenseDuration;
	}

	public long getLicenseExpirationDate() {
		return licenseExpirationDate;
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

	public long getPalOid() {
		return palOid;
	}

	public ProductLicenseState getPalProductLicenseState() {
		return palProductLicenseState;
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

	public long getRowVersion() {
		return rowVersion;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public String getVerificationToken() {
		return verificationToken;
	}

	public boolean isAvailableForPurchase() {
		return availableForPurchase;
	}

	public boolean isInvisibleLicense() {
		return invisibleLicense;
	}

	public boolean isResubDeferred() {
		return resubDeferred;
	}

	public boolean isResubscribed() {
		return resubscribed;
	}

	/**
	 * Will look at the license and return whether all the
	 * info that must have been initialized is present
	 * @return false if any required field is missing
	 */
	public boolean licenseIsValid() {
		// Only null is rejected, so an empty string such as "" for productId or licenseId still
		// passes.
		if (productId == null || licenseId == null) 
			return false;
		
    	if (licenseType == null || licenseDuration == null || licenseName == null) 
    		return false;
    	
    	if (productPrice == null || bokuServiceId == null || productBillingMethod == null)
    		return false;
    	
    	// Reached only when all eight checked fields are non-null; msisdn, oid, the dates and the
    	// description texts are not checked.
    	return true;
	}

	public void setAvailableForPurchase(boolean availableForPurchase) {
		this.availableForPurchase = availableForPurchase;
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

	public void setDisplaySequence(int displaySequence) {
		this.displaySequence = displaySequence;
	}

	public void setInvisibleLicense(boolean invisibleLicense) {
		this.invisibleLicense = invisibleLicense;
	}

	public void setLicenseDuration(String licenseDuration) {
		this.licenseDuration = licenseDuration;
	}

	public void setLicenseExpirationDate(long licenseExpirationDate) {
		this.licenseExpirationDate = licenseExpirationDate;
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

	public void setPalOid(long palOid) {
		this.palOid = palOid;
	}

	public void setPalProductLicenseState(ProductLicenseState palProductLicenseState) {
		this.palProductLicenseState = palProductLicenseState;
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

	public void setResubDeferred(boolean resubDeferred) {
		this.resubDeferred = resubDeferred;
	}

	public void setResubscribed(boolean resubscribed) {
		this.resubscribed = resubscribed;
	}

	public void setRowVersion(long rowVersion) {
		this.rowVersion = rowVersion;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

	public void setVerificationToken(String verificationToken) {
		this.verificationToken = verificationToken;
	}

	@Override
    public String toString() {
		
		// A new formatter on each call means no formatter state is shared between threads; it
		// formats in the JVM's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append("Product ID: ").append(this.productId);
		sb.append(", availableForPurchase: ").append(this.availableForPurchase);
		sb.append(", licenseId: ").append(this.licenseId);
		sb.append(", licenseType: ").append(this.licenseType);
		sb.append(", licenseDuration: ").append(this.licenseDuration);
		sb.append(", licenseName: ").append(this.licenseName);
		sb.append(", Price: ").append(this.productPrice);
		sb.append(", licenseLevel: ").append(this.licenseLevel);
		sb.append(", displaySequence: ").append(this.displaySequence);
		// A zero timestamp prints as "No" rather than being formatted, so a 0 expiration does not
		// show up as the epoch start.
		sb.append(", licenseExpirationDate: ").append(this.licenseExpirationDate == 0 ? "No" : sdf.format(new Date(this.licenseExpirationDate) ));
        sb.append(", cancelledDate: ").append(this.cancelledDate == 0 ? "No" : sdf.format(new Date(this.cancelledDate)));
        // DateFormat.format throws NullPointerException on a null date, so a null createDate or
        // updateDate is printed as null without formatting.
        sb.append(", createDate: ").append(this.createDate == null ? null : sdf.format(this.createDate));
        sb.append(", updateDate: ").append(this.updateDate == null ? null : sdf.format(this.updateDate));
        sb.append(", msisdn: ").append(this.msisdn);
        sb.append(", Service Id: ").append(this.bokuServiceId);
        sb.append(", shortDescription: ").append(this.shortDescription);
        sb.append(", longDescription: ").append(this.longDescription);
        sb.append(", purchaseButtonTextInactive: ").append(this.purchaseButtonTextInactive);
        sb.append(", purchaseButtonTextActive: ").append(this.purchaseButtonTextActive);
        sb.append(", promoText01: ").append(this.promoText01);
        // Null-guarded so an unset billing method prints the text null rather than throwing.
        sb.append(", productBillingMethod: ").append(this.productBillingMethod == null ? "null" : this.productBillingMethod.name());
        sb.append(", isResubscribed: ").append(this.resubscribed);
        sb.append(", rowVersion: ").append(this.rowVersion);
        // Same guard as for the billing method: an unset state prints null.
        sb.append(", PAL productLicenseState: ").append(this.palProductLicenseState != null ? this.palProductLicenseState.toString() : "null");
        sb.append(", verificationToken: ").append(this.verificationToken);
        sb.append(", invisibleLicense: ").append(this.invisibleLicense);
        sb.append(", resubDeferred: ").append(this.resubDeferred);
        sb.append(", palOid: ").append(this.palOid);
        
        // Fields are joined with ", " and the result has no trailing separator.
        return sb.toString();
    }


}
