/*
 * Plain holder that pairs a brand with the carrier identifiers mccmnc and gid1 and a prEmail
 * address.
 */
package com.velledex.common.config;

public class MccMncBrand implements MoboConfigBase {

	/**
	 * Package-private, so code in this package can set fields without the setters; validate
	 * accepts any values, nulls included.
	 */
	String brand;
	String gid1;
	String mccmnc;
	String prEmail;
	
	public String getBrand() {
		return brand;
	}
	
	public String getGid1() {
		return gid1;
	}
	
	public String getMccmnc() {
		return mccmnc;
	}
	
	public String getPrEmail() {
		return prEmail;
	}	

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setGid1(String gid1) {
		this.gid1 = gid1;
	}

	public void setMccmnc(String mccmnc) {
		this.mccmnc = mccmnc;
	}

	public void setPrEmail(String prEmail) {
		this.prEmail = prEmail;
	}	
	
	@Override
	public void validate() throws IllegalArgumentException {
	}
}
