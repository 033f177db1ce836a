package com.velledex.common.config.tmo;

import com.velledex.common.config.MoboConfigBase;

/**
 * Billing API configuration.
 */
public class TmoBillingConfig implements MoboConfigBase {
    /**
     * Both environments start out with the default endpoint values, so validate passes without any
     * explicit configuration.
     */
    TmoVaspApiConfig test = new TmoVaspApiConfig();
    TmoVaspApiConfig prod = new TmoVaspApiConfig();

    /**
     * These are placeholder defaults and are returned as-is unless they are overwritten through
     * the setters.
     */
    private String apiHeaderBrand = "ExampleBrand";
    private String apiHeaderClientId = "ExampleClient";
    private String apiHeaderAppId = "YOUR_APP_ID";

    /**
     * @return the apiHeaderAppId
     */
    public String getApiHeaderAppId() {
        return apiHeaderAppId;
    }

    /**
     * @return the apiHeaderClientId
     */
    public String getApiHeaderClientId() {
        return apiHeaderClientId;
    }

    /**
     * @return the apiHeaderBrand
     */
    public String getHeaderBrand() {
        return apiHeaderBrand;
    }

    /**
     * @return the prod
     */
    public TmoVaspApiConfig getProd() {
        return prod;
    }

    /**
     * @return the test
     */
    public TmoVaspApiConfig getTest() {
        return test;
    }

    /**
     * @param apiHeaderAppId
     *            the apiHeaderAppId to set
     */
    public void setApiHeaderAppId(final String apiHeaderAppId) {
        this.apiHeaderAppId = apiHeaderAppId;
    }

    /**
     * @param apiHeaderClientId
     *            the apiHeaderClientId to set
     */
    public void setApiHeaderClientId(final String apiHeaderClientId) {
        this.apiHeaderClientId = apiHeaderClientId;
    }

    /**
     * @param apiHeaderBrand
     *            the apiHeaderBrand to set
     */
    public void setHeaderBrand(final String apiHeaderBrand) {
        this.apiHeaderBrand = apiHeaderBrand;
    }

    /**
     * @param prodConfig
     *            the prod to set
     */
    public void setProd(final TmoVaspApiConfig prodConfig) {
        prod = prodConfig;
    }

    /**
     * @param testConfig
     *            the test to set
     */
    public void setTest(final TmoVaspApiConfig testConfig) {
        test = testConfig;
    }

    /*
     * (non-Javadoc)
     * @see com.velledex.common.config.MoboConfigBase#validate()
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // Throws if either block is invalid; test is validated before prod, so a bad test block is
        // reported first. A null block set through setTest or setProd fails here with a
        // NullPointerException.
        test.validate();
        prod.validate();
    }
}
