/*
 * Queries a billing gateway for a subscriber's status and feature list using a DAT token, and
 * keeps the subscriber result in a preference-backed SubscriberCache. Subclasses decide whether
 * DAT tokens are enabled and how a token is refreshed. Each query builds headers through
 * sendRequest and picks the staging or production URL from the global config. It sends the request
 * with BillingHttp, where parseVaspResponse turns non-200 error bodies into ApiGeeErrorException,
 * and hands the body to VaspResponseParser. lastSubscriberException and lastFeatureException
 * record failures, so later calls made without wait skip the network.
 */
package app.tmo.vasp;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.billing.provider.tmobile.schema.apigee.FeatureJsonFields;
import com.velledex.common.billing.provider.tmobile.schema.apigee.SubscriberJsonFields;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import app.headers.HttpResponse;
import billing2.ApiGeeErrorException;
import billing2.BillingHttp;
import billing2.BillingProvider;
import billing2.WrappedException;
import client.ClientContext;
import billing3.BillingRequest;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

public abstract class AbstractSubscriberClient implements BillingProvider {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(AbstractSubscriberClient.class.getSimpleName());

    public final SubscriberCache subscriberCache;
    public final PreferenceApi settings;
    public final ClientContext requestSender;
    public final boolean testEnvironment;
    public final String deviceId;
    /**
     * Set by querySubscriber whenever it gives up on a query. While it is non-null,
     * isSubscriberActive called without wait answers from the cache only.
     */
    public Exception lastSubscriberException;
    /**
     * Set on a non-retryable gateway error in queryFeatures or getFeatureInfo. While it is
     * non-null, getFeatureInfo returns an empty array without querying, until a call with wait set
     * to true clears it.
     */
    public Exception lastFeatureException;
    public boolean retryEnabled;
    public final BillingRequest apiClient;
    public final UiHelper errorReporter;

    public AbstractSubscriberClient(PreferenceApi settings, ClientContext requestSender, UiHelper errorReporter,
                                String deviceId, boolean testEnvironment, boolean retryEnabled, BillingRequest apiClient) {
        this.settings = settings;
        this.subscriberCache = new SubscriberCache(settings);
        this.requestSender = requestSender;
        this.testEnvironment = testEnvironment;
        this.retryEnabled = retryEnabled;
        this.deviceId = deviceId;
        this.apiClient = apiClient;
        this.errorReporter = errorReporter;
    }

    /**
     * Returns true if the subscriber is active, false otherwise.
     * (if the result is cached, is returned from there, otherwise it will query the server and cache the result).
     * @return true if the subscriber is active, false otherwise
     */
    @Override
    public boolean isSubscriberActive(boolean wait) {
        boolean active;
        // The server is asked only when the cached status is no longer valid or the caller forces
        // a query with wait; otherwise the stored status is returned as is.
        if (!subscriberCache.isCacheValid() || wait) {
            // No cached subscriber status, query the server

            try {
                // Without an enabled DAT token there is nothing to authenticate with. After a
                // recorded subscriber failure only a forced call queries again, so repeated polls
                // do not keep hitting the gateway.
                if (isDatTokenEnabled() && (null == lastSubscriberException || wait)) {
                    SubscriberJsonFields subscriber = this.querySubscriber(getDatToken());
                    subscriberCache.updateSubscriber(subscriber);
                } else {
                    LOG.debug("isSubscriberActive=false: dat token not enabled || subscriberException: {}", null != lastSubscriberException ? lastSubscriberException.getMessage() : "null");
                }
            } catch (ApiGeeErrorException | NotFoundException | GeneralSecurityException | WrappedException | IOException e) {
                LOG.warn("Failed to query subscriber status: {}", e.getMessage());
            }
        }
        active = subscriberCache.isActive();

        return active;
    }

    public abstract boolean isDatTokenEnabled() throws WrappedException;

    public abstract void refreshDatToken() throws WrappedException;

    @Override
    public void clearState() {

    }

    @Override
    public String getCachedSubscriberId() {
        return subscriberCache.getSubscriberId();
    }

    @Override
    public boolean isDeviceIdentifierMissing() throws WrappedException {
        boolean datTokenEnabled;
        try {
            datTokenEnabled = isDatTokenEnabled();
        } catch (WrappedException e) {
            LOG.warn("isDeviceIdentifierMissing exception: {}", e.getMessage());
            throw e;
        }
        LOG.debug("isDeviceIdentifierMissing: {}", !datTokenEnabled);
        // The identifier of this client is the DAT token: it is missing when DAT tokens are not
        // enabled.
        return !datTokenEnabled;
    }

    /**
     * Picks the header set by action: GET_FEATURES gets the Existing Features headers, and every
     * other action gets the Enterprise headers with a JSON content type. apiClient then adds the
     * auth header for the token. Both query loops call this again after a token refresh, so the
     * new token ends up in the headers.
     */
    public final LinkedHashMap sendRequest(final String datToken, BillingRequest.BillingAction action) throws WrappedException {
        LinkedHashMap headers;
        if (action == BillingRequest.BillingAction.GET_FEATURES) {
            headers = VaspResponseParser.buildExistingFeaturesHeaders(datToken, settings);
        } else {
            headers = VaspResponseParser.buildEnterpriseHeaders(datToken, settings);
        }

        return apiClient.addAuthHeader(datToken, headers, action);
    }

    /**
     * The token is read from the TEST_DAT_TOKEN preference on each call rather than held in a
     * field, so headers rebuilt after a refresh use whatever the preference holds at that moment.
     */
    public String getDatToken() {
        return settings.getString(PrefKey.TEST_DAT_TOKEN);
    }

    /**
     * Returns information regarding the features available to the user.
     *
     * @return an array of {@link FeatureJsonFields} objects containing information regarding the features available
     * to the user.
     */
    public FeatureJsonFields[] getFeatureInfo(boolean wait) throws ApiGeeErrorException {
        List<FeatureJsonFields> features = Collections.emptyList();
        // wait forces a new attempt by forgetting an earlier non-retryable failure.
        if (wait) {
            LOG.warn("reset getFeatureInfo");
            this.lastFeatureException = null;
        }
        if (this.lastFeatureException == null) {
            try {
                features = queryFeatures(getDatToken());
            } catch (ApiGeeErrorException e) {
                // Don't retry
                this.lastFeatureException = e;
                throw e;
            } catch (GeneralSecurityException | WrappedException | IOException e) {
                LOG.warn("Failed to query featureInfo: {}", e.getMessage());
            }
        }
        // A failed or skipped query comes back as a zero-length array, never null.
        return features.toArray(new FeatureJsonFields[]{});
    }

    public final List<FeatureJsonFields> queryFeatures(String datToken)
            throws ApiGeeErrorException, GeneralSecurityException, WrappedException, IOException {
        LinkedHashMap headers = sendRequest(datToken, BillingRequest.BillingAction.GET_FEATURES);
        // Stays empty unless a response parses, so exhausted or abandoned attempts return an empty
        // list rather than throwing.
        FeatureJsonFields[] features = new FeatureJsonFields[]{};

        URL url;
        // Read once before the loop, so all three attempts use the same environment.
        boolean stagingEnv = settings.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT);

        // at most three attempts, repeated only for I/O failures or an expired token
        for (int i = 0; i <= 2; i++) {
            try {
                byte[] rawBody = null;

                if (stagingEnv) {
                    url = MoboConfigInstance.get().getGlobal().getTmoBilling().getTest().getFeaturesUrl();
                } else {
                    url = MoboConfigInstance.get().getGlobal().getTmoBilling().getProd().getFeaturesUrl();
                }

                final HttpResponse response = BillingHttp.execute(headers, url, rawBody, "GET", 0);
                final String body = parseVaspResponse(response);
                features = VaspResponseParser.parseFeatures(body, errorReporter);
                LOG.warn("FeatureJsonFields: length= {}", features.length);
                break;
            } catch (URISyntaxException | ParseException | IOException e) {
                LOG.error("Failed to query feature status: ", e);
                // Only plain I/O failures loop again; MalformedURLException, URISyntaxException
                // and ParseException stop the loop at once.
                if (!VaspResponseParser.isRetryable(e, settings)) break;
            } catch (ApiGeeErrorException ex) {
                LOG.error("Failed to query feature status ApiGeeErrorException: {}", ex.getMessage());
                // Here retryable means the token expired. Any other gateway error is recorded, so
                // getFeatureInfo stops querying until it is forced.
                boolean retry = VaspResponseParser.isRetryable(ex, settings);
                if(!retry) {
                    lastFeatureException = ex;
                }

                // An expired token is refreshed and the headers rebuilt before the next pass, and
                // a failed refresh ends the loop with no features. Example: expiry on the first
                // attempt, a successful refresh, then the second attempt returns the list.
                if (VaspResponseParser.isTokenExpiredError(ex, settings)) {
                    try {
                        refreshDatToken();
                        headers = sendRequest(getDatToken(), BillingRequest.BillingAction.GET_FEATURES);
                    } catch (WrappedException e) {
                        LOG.error("Failed to retrieve dat token getFeature: {}", e.getMessage());
                        break;
                    }
                } else if (!retry) {
                    break;
                }
            }

            // This is also logged after a failed last attempt, so "retrying" with 2 means the loop
            // is ending.
            LOG.warn("retrying feature query: {}", i);
        }

        return Arrays.asList(features);
    }

    /**
     * Returns information regarding the subscriber.
     *
     * @return a {@link SubscriberJsonFields} object containing information regarding the subscriber
     */
    public SubscriberJsonFields querySubscriber(String datToken)
            throws ApiGeeErrorException, NotFoundException, GeneralSecurityException, WrappedException, IOException {
        SubscriberJsonFields subscriberStatus = null;
        // Cleared on success or when an error is not worth retrying; together with the three-pass
        // limit it ends the loop.
        boolean tryGet = true;

        URL url;
        LinkedHashMap headers = sendRequest(datToken, BillingRequest.BillingAction.GET_SUBSCRIBER_INFO);
        boolean stagingEnv = settings.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT);

        for (int i = 0; tryGet && i <= 2; i++) {
            try {
                // The subscriber endpoint is called with POST and an empty JSON object as its
                // body.
                final byte[] emptyBody = "{}".getBytes(StandardCharsets.UTF_8);
                if (stagingEnv) {
                    url = MoboConfigInstance.get().getGlobal().getTmoBilling().getTest().getSubscriberUrl();
                } else {
                    url = MoboConfigInstance.get().getGlobal().getTmoBilling().getProd().getSubscriberUrl();
                }

                final HttpResponse response = BillingHttp.execute(headers, url, emptyBody, "POST", 0);
                final String body = parseVaspResponse(response);
                subscriberStatus = VaspResponseParser.parseSubscriber(body, errorReporter);

                LOG.warn("SubscriberJsonFields: isActive: {}", subscriberStatus.isActive());
                subscriberCache.updateSubscriber(subscriberStatus);

                tryGet = false;
            } catch (URISyntaxException | IOException | ParseException e) {
                LOG.error("Failed to query subscriber status: {}", e.getMessage());
                tryGet = VaspResponseParser.isRetryable(e, settings);
            } catch (NotFoundException e) {
                LOG.warn("Failed to parseVaspResponse subscriber status: {}", e.getMessage());
                this.lastSubscriberException = e;
                throw new NotFoundException("Failed to parse subscriber status");
            } catch (ApiGeeErrorException ex) {
                LOG.error("Failed to query subscriber status ApiGeeErrorException: {}", ex.getMessage());
                // As in queryFeatures, only an expired token counts as retryable. The token is
                // refreshed and the headers rebuilt, and a failed refresh turns the error into a
                // final failure.
                tryGet = VaspResponseParser.isRetryable(ex, settings);

                if (VaspResponseParser.isTokenExpiredError(ex, settings)) {
                    try {
                        refreshDatToken();
                        headers = sendRequest(getDatToken(), BillingRequest.BillingAction.GET_SUBSCRIBER_INFO);
                    } catch (WrappedException e) {
                        LOG.error("Failed to retrieve dat token getSubscriber: {}", e.getMessage());
                        tryGet = false;
                    }
                }
                // Final gateway errors are recorded and rethrown to the caller unchanged.
                if (!tryGet) {
                    this.lastSubscriberException = ex;
                    throw ex;
                }
            }
            if (tryGet) {
                LOG.warn("retrying subscriber query: {}", i);
            }
        }

        // Reached when all three passes end without data. Examples: three I/O failures, or a token
        // expiry on the third pass whose refresh succeeds but leaves no pass to use it.
        if (null == subscriberStatus) {
            NotFoundException notFound = new NotFoundException("Failed to retrieve subscriber status");
            this.lastSubscriberException = notFound;
            throw notFound;
        }

        return subscriberStatus;
    }

    public final String parseVaspResponse(HttpResponse response) throws ApiGeeErrorException, ParseException, IOException {
        //parse response and capture if session has been expired
        int responseCode = response.getStatusLine().getStatusCode();
        String body = response.getBodyText();
        // Debug switch: replaces the real body with the canned token-expired body and the code 401
        // and sets a flag preference, so the refresh path can be exercised without a real expiry.
        if (settings.getBoolean(PrefKey.SIMULATE_DAT_TOKEN_EXPIRATION)) {
            LOG.warn("Simulating DAT token expiration error response");
            settings.putBoolean(PrefKey.SIMULATE_DAT_TOKEN_EXPIRATION_RESPONSE, true);
            body = VaspResponseParser.tokenExpiredBody;
            final int dummyResponseCode = 401;
            responseCode = dummyResponseCode;
        }

        LOG.warn("Vasp response body: {}", body);
        // A non-200 response whose body is not a recognisable error still returns the body and
        // leaves the caller's parser to reject it. A 200 body is never checked for errors here.
        if (responseCode != 200) {
            ApiGeeErrorException ex = VaspResponseParser.parseErrorResponse(body, errorReporter);
            if (null != ex) {
                throw ex;
            }
        }
        return body;
    }
}
