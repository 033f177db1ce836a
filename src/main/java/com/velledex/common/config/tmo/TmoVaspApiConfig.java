/*
 * Holds the hostname and three path strings for one carrier API environment and turns them into
 * https URLs. The features and subscriber URLs are built on first request and then reused, while
 * the token URL is rebuilt on every call. validate checks the hostname and the two paths behind
 * the cached URLs, and TmoBillingConfig holds one instance each for test and prod.
 */
package com.velledex.common.config.tmo;

import org.apache.commons.lang3.StringUtils;
import com.velledex.common.config.MoboConfigBase;

import java.net.MalformedURLException;
import java.net.URL;

public class TmoVaspApiConfig implements MoboConfigBase {
    /**
     * Passed as the protocol to each URL constructor; no port is given, so the scheme's default
     * port applies.
     */
    private static final String VASP_URL_SCHEME = "https";

    private String apiHostname;
    private String apiPathFeatures;
    private String apiPathSubscriber;
    private String apiPathPopToken;
    /**
     * Lazily built copies of the features and subscriber URLs; once set they stay, so setter calls
     * made afterwards do not change what the two getters return.
     */
    private URL featuresUrl;
    private URL subscriberUrl;

    public TmoVaspApiConfig() {
        apiHostname = "api.carrier.example";

        apiPathFeatures = "/kona/securewifi/v1.1/features";
        apiPathSubscriber = "/vaspcs/v1.1/csf/subscribers";
        apiPathPopToken = "/oauth2/v1/tokens";
    }

    /**
     * @return the apiHostname
     */
    public String getApiHostname() {
        return apiHostname;
    }

    /**
     * @return the apiPathFeatures
     */
    public String getApiPathFeatures() {
        return apiPathFeatures;
    }

    /**
     * @return the apiPathPopToken
     */
    public String getApiPathPopToken() {
        return apiPathPopToken;
    }

    /**
     * @return the apiPathSubscriber
     */
    public String getApiPathSubscriber() {
        return apiPathSubscriber;
    }

    /**
     * @return the featuresUrl
     * @throws MalformedURLException
     */
    public URL getFeaturesUrl() throws MalformedURLException {
        // The check is not synchronized, so two threads making the first call may each build an
        // equal URL, and the later write replaces the earlier one.
        if (featuresUrl == null) {
            featuresUrl = new URL(VASP_URL_SCHEME, apiHostname, apiPathFeatures);
        }
        return featuresUrl;
    }

    /**
     * @return the pop token url
     * @throws MalformedURLException
     */
    public URL getPopTokenUrl() throws MalformedURLException {
        // granularly create url everytime.
        return new URL(VASP_URL_SCHEME, apiHostname, apiPathPopToken);
    }

    /**
     * @return the subscriberUrl
     * @throws MalformedURLException
     */
    public URL getSubscriberUrl() throws MalformedURLException {
        if (subscriberUrl == null) {
            subscriberUrl = new URL(VASP_URL_SCHEME, apiHostname, apiPathSubscriber);
        }
        return subscriberUrl;
    }

    /**
     * @param apiHostname
     *            the apiHostname to set
     */
    public void setApiHostname(final String apiHostname) {
        // Does not reset the cached features or subscriber URL if either was already built.
        this.apiHostname = apiHostname;
    }

    /**
     * @param apiPathFeatures
     *            the apiPathFeatures to set
     */
    public void setApiPathFeatures(final String apiPathFeatures) {
        this.apiPathFeatures = apiPathFeatures;
    }

    /**
     * @param apiPathPopToken
     *            the apiPathPopToken to set
     */
    public void setApiPathPopToken(final String apiPathPopToken) {
        this.apiPathPopToken = apiPathPopToken;
    }

    /**
     * @param apiPathSubscriber
     *            the apiPathSubscriber to set
     */
    public void setApiPathSubscriber(final String apiPathSubscriber) {
        this.apiPathSubscriber = apiPathSubscriber;
    }

    /*
     * (non-Javadoc)
     * @see com.velledex.common.config.MoboConfigBase#validate()
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // StringUtils.isEmpty is true only for null or a zero-length string, so a value of spaces
        // passes; the checks run in this order and the first failing field ends validation.
        if (StringUtils.isEmpty(apiHostname)) {
            throw new IllegalArgumentException("apiHostname is required");
        }
        if (StringUtils.isEmpty(apiPathFeatures)) {
            throw new IllegalArgumentException("apiPathFeatures is required");
        }
        if (StringUtils.isEmpty(apiPathSubscriber)) {
            throw new IllegalArgumentException("apiPathSubscriber is required");
        }
    }

}
