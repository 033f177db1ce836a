/*
 * Carries one purchase result: license type, package and subscription identifiers, license id,
 * token, result code, system code and message, purchase and expiration dates, and a matched flag.
 * It is either built whole through the ten-argument constructor or created empty and filled
 * through setters.
 */
package com.velledex.agent.messaging.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Purchase {
    private	LicenseType	licenseType;
    private String packageName, productSubscriptionId, licenseId, token, systemCode, resultMessage;
    private Date purchaseDate, expirationDate;
    /**
     * A primitive, so it reads 0 when built with the no-argument constructor.
     */
    private int resultCode;
    /**
     * Not a constructor argument; it starts false and changes only through setMatched.
     */
    private boolean matched;

	public Date getExpirationDate() {
		return expirationDate;
	}

	public String getLicenseId() {
		return licenseId;
	}

	public LicenseType getLicenseType() {
		return licenseType;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getProductSubscriptionId() {
		return productSubscriptionId;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public String getSystemCode() {
		return systemCode;
	}

	public String getToken() {
		return token;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setProductSubscriptionId(String productSubscriptionId) {
		this.productSubscriptionId = productSubscriptionId;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public void setToken(String token) {
		this.token = token;
	}

	@Override
    public String toString() {
		
		// HH is the 24-hour clock, so 02:05:00 and 14:05:00 print differently, as in
		// ProductLicenseForClient.
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

		// Only type, identifiers, token and dates are printed; resultCode, systemCode,
		// resultMessage and matched are left out.
		StringBuilder sb = new StringBuilder();
		sb.append("License Type: ").append(licenseType.toString());
		sb.append(" packageName: ").append(packageName);
		sb.append(" productSubscriptionId: ").append(productSubscriptionId);
		sb.append(" licenseId: ").append(licenseId);	
		sb.append(" token: ").append(token);	
		// A null date prints as an empty string, unlike ProductLicenseForClient, which prints
		// null.
		sb.append(" purchaseDate: ").append(purchaseDate == null ? "" :  sdf.format(purchaseDate));
		sb.append(" expirationDate: ").append(expirationDate == null ? "" :  sdf.format(expirationDate));

		return sb.toString();
		
	}

    /**
     * Copies each argument in parameter order, then clears matched, so every new Purchase starts
     * unmatched.
     */
    public Purchase(LicenseType licenseType, String packageName,
			String productSubscriptionId, String licenseId, String token,
			int resultCode, String systemCode, String resultMessage,
			Date purchaseDate, Date expirationDate) {
		super();
		this.licenseType = licenseType;
		this.packageName = packageName;
		this.productSubscriptionId = productSubscriptionId;
		this.licenseId = licenseId;
		this.token = token;
		this.resultCode = resultCode;
		this.systemCode = systemCode;
		this.resultMessage = resultMessage;
		this.purchaseDate = purchaseDate;
		this.expirationDate = expirationDate;
		this.matched = false;
	}

	/**
	 * Leaves every reference field null, resultCode 0 and matched false until setters run.
	 */
	public Purchase() {}
    
}
