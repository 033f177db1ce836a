/*
 * Holds brand-to-mccmnc pairs read from config, plus a brand override string and a list of
 * supported brand names. Callers can read the pairs whole, or read only their mccmnc values.
 * isConfiguredBrand checks a device's brand name or its mccmnc list against each pair.
 */
package com.velledex.common.config.smf;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.MccMncBrand;
import com.velledex.common.config.MoboConfigBase;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MccMncBrandsConfig implements MoboConfigBase {

    public enum SMF_BRANDS {
        SPR, BST, MAG, DSH;

        /**
         * Compares against the constant names ignoring case, so "spr" gives SPR; any string that
         * matches no constant returns null rather than throwing.
         */
        public static SMF_BRANDS getBrand(String brand) {
            for (SMF_BRANDS smf_brand : SMF_BRANDS.values()) {
                if (StringUtils.equalsIgnoreCase(smf_brand.name(), brand)) {
                    return smf_brand;
                }
            }
            return null;
        }
    }

    private String brandOverride = "";
    private String[] supportedBrands = new String[] {};
    MccMncBrand[] mccMncBrands = new MccMncBrand[] {};

    public String getBrandOverride() {
        return brandOverride;
    }

    /**
     * Builds a new list on each call with each pair's mccmnc in array order, keeping duplicates;
     * an empty array gives an empty list.
     */
    public List<String> getMccMnc() {
        List<String> mccMnc = new LinkedList<String>();
        for (MccMncBrand brand : mccMncBrands) {
            mccMnc.add(brand.getMccmnc());
        }
        return mccMnc;
    }

    /**
     * Arrays.asList wraps the field's array without copying it, so set on the returned list writes
     * through to this config, and add or remove throw.
     */
    public List<MccMncBrand> getMccMncBrands() {
        return Arrays.asList(mccMncBrands);
    }

    public String[] getSupportedBrands() {
        return supportedBrands;
    }

    /**
     * Returns true at the first pair whose brand equals brand ignoring case, or whose mccmnc is in
     * mccMnc; a null list only skips the second test. Example: with pairs (A, 111) and (B, 222),
     * brand C with list [222] matches on the second pair.
     */
    public boolean isConfiguredBrand(String brand, List<String> mccMnc) {
        boolean isConfiguredForBrand = false;

        for (MccMncBrand mccMncBrand : mccMncBrands) {
            if (StringUtils.equalsIgnoreCase(mccMncBrand.getBrand(), brand) || (mccMnc != null && mccMnc.contains(mccMncBrand.getMccmnc()))) {
                isConfiguredForBrand = true;
                break;
            }
        }
        return isConfiguredForBrand;

    }

    public void setBrandOverride(String brandOverride) {
        this.brandOverride = brandOverride;
    }

    public void setMccMncBrands(MccMncBrand[] mccMncBrands) {
        this.mccMncBrands = mccMncBrands;
    }

    public void setSupportedBrands(String[] supportedBrands) {
        this.supportedBrands = supportedBrands;
    }

    @Override
    public String toString() {

        // Puts every pair on one line as labelled brand, mccmnc, email and gid1 fields, each
        // preceded by a space; an empty array yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (MccMncBrand b : mccMncBrands) {
            sb.append(" brand: ").append(b.getBrand());
            sb.append(" mccmnc: ").append(b.getMccmnc());
            sb.append(" email: ").append(b.getPrEmail());
            sb.append(" gid1: ").append(b.getGid1());
        }

        return sb.toString();
    }

    @Override
    public void validate() throws IllegalArgumentException {

    }

}
