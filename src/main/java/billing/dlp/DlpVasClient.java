/*
 * Client for a remote VAS service. It validates the subscriber's phone number and adds, concludes
 * and checks subscriptions, each over an authenticated JSON POST. Validation results are cached in
 * a DlpSubscriberState, and the two activity checks call validateSubscriber only when that cache
 * is stale or a refresh is forced. Every request goes through buildHeaders, which rebuilds the
 * OAuth client when the staging preference has flipped and adds a bearer token. It then goes
 * through sendRequest, which turns any non-200 reply into a VasErrorResponseException. In staging,
 * the test number and a fixed product id replace the device number and the caller's product id.
 */
package billing.dlp;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.billing.provider.dish.schema.ErrorJsonFields;
import com.velledex.common.billing.provider.dish.schema.ErrorResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionConcludeResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionStatusResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasValidationRequestJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasValidationResponseJsonFields;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.dish.DlpBillingConfig;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;

import app.cache3.DeviceInfo;

import app.core.DateUtils;
import app.core.PreferenceApi;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.XorCodec;

import app.stats3.ManagementConsoleManager;

import billing2.BillingProvider;

import oauth.AuthException;
import oauth.OAuthClient;

import licensing.DevOptions;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

import json.JsonMapper;
public class DlpVasClient implements BillingProvider
{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DlpVasClient.class.getSimpleName());
    /**
     * One mapper is shared by every instance, for request bodies and for error bodies.
     */
    public static JsonMapper json = new JsonMapper();

    /**
     * Replaced by buildHeaders whenever the staging preference no longer matches the environment
     * this client was built for.
     */
    public OAuthClient auth;
    public PreferenceApi prefs;
    public DeviceInfo msisdnSource;
    public DlpSubscriberState subscriberState;

    public DlpVasClient(PreferenceApi prefs, DeviceInfo msisdnSource)
    {
        // prefs must be assigned before initializeAuth runs, because that method reads
        // preferences.
        this.prefs = prefs;
        subscriberState = new DlpSubscriberState(prefs);

        auth = initializeAuth();
        this.msisdnSource = msisdnSource;
    }

    @Override
    public boolean isSubscriberActive(boolean forceRefresh)
    {
        try {
            // A forced refresh skips the cache check; validateSubscriber returns null when no
            // number is available or the request fails, and updateFromResponse ignores null, so
            // the previously cached status then answers.
            if(!subscriberState.isCacheValid() || forceRefresh)
            {
                VasValidationResponseJsonFields fields = validateSubscriber();
                subscriberState.updateFromResponse(fields);
            }

            return subscriberState.isSubscriberActive();
        }
        catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    public void clearState() {
        subscriberState.clearCache();
    }

    @Override
    public String getCachedSubscriberId()
    {
        // Always empty; this client exposes no cached subscriber id.
        return "";
    }

    @Override
    public boolean isDeviceIdentifierMissing()
    {
        // Looks only at the device number, not the staging test number that validateSubscriber
        // would use.
        return StringUtils.isEmpty(msisdnSource.getLine1PhoneNumber(null));
    }

    /**
     * Unlike isSubscriberActive, this never forces a refresh and reports the carrier status
     * rather than the subscriber status.
     */
    public boolean isCarrierActiveOrRefresh() {

        try
        {
            // No force flag: a valid cache is always trusted here.
            if(!subscriberState.isCacheValid())
            {
                VasValidationResponseJsonFields fields = validateSubscriber();
                subscriberState.updateFromResponse(fields);
            }
        } catch (MalformedURLException e)
        {
            return false;
        }

        return subscriberState.isCarrierActive();
    }

    // OAuth
    //////////////////////////////////////////////////////////////////////////////////////

    public final OAuthClient initializeAuth()
    {
        // Marks the shared billing config as a test environment whenever a test MSISDN preference
        // is set, independent of the staging flag read below.
        DlpBillingConfig dlpBillingConfig = MoboConfigInstance.get().getGlobal().getDlpBilling();
        dlpBillingConfig.setTestEnvironment(!StringUtils.isEmpty(prefs.getString(PrefKey.BILLING_TEST_MSISDN)));

        boolean stagingEnvironment = prefs.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT);
        URL oauthURL;

        try
        {
            oauthURL = dlpBillingConfig.getUrlToken();
        }
        catch (MalformedURLException e)
        {
            // A malformed token URL stops construction with IllegalStateException, so no client
            // exists without a usable token endpoint.
            Preconditions2.check(false, "Failed to retrieve oauthURL");
            LOG.error("Failed to retrieve oauthURL: {}", e.getMessage());
            throw new IllegalStateException("Token URL is malformed");
        }

        String[] preBootstrapValues = ManagementConsoleManager.getTaskNames();
        String pbk = MoboConfigInstance.get().getGlobal().getPbk();

        String id, secret;

        // Outside staging, entries 3 and 4 of the task-name array are used when both are present,
        // and otherwise the configured values; in staging the configured values are always used.
        // Both sources are decoded with the configured key.
        if (!stagingEnvironment)
        {
            if (preBootstrapValues == null || preBootstrapValues[3] == null || preBootstrapValues[4] == null)
            {
                LOG.warn("prebootstrap msg is null, fall back to configured prod values");
                id = XorCodec.decode(dlpBillingConfig.getPbId(), pbk);
                secret = XorCodec.decode(dlpBillingConfig.getPbSecret(),pbk);
            }
            else
            {
                id = XorCodec.decode(preBootstrapValues[3],pbk);
                secret = XorCodec.decode(preBootstrapValues[4],pbk);
            }

        }
        else
        {
            LOG.warn("InitializeAuth with test env values for client id and secret");
            id = XorCodec.decode(dlpBillingConfig.getPbId(),pbk);
            secret = XorCodec.decode(dlpBillingConfig.getPbSecret(),pbk);
        }

        // The staging flag is kept on the OAuth client so buildHeaders can detect a later change
        // of environment.
        return new OAuthClient(id, secret, oauthURL, stagingEnvironment);
    }


    // Requests
    //////////////////////////////////////////////////////////////////////////////////////

    public VasSubscriptionResponseJsonFields addSubscription(String plan)
            throws IOException, URISyntaxException, ParseException, VasErrorResponseException, AuthException
    {
        // The body comes from buildSubscriptionRequest; a service error is logged and rethrown,
        // other exceptions propagate as declared, and the parsed response is returned.
        URL subscriptionURL = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlSubscriptionAdd();
        VasSubscriptionJsonFields subscriptionFields = buildSubscriptionRequest(plan);
        String bodyJson = json.toJson(subscriptionFields);
        VasSubscriptionResponseJsonFields response = null;
        try {
            LOG.warn("DLPCount: SubscriptionAdd");
            response = VasJsonParser.parseSubscriptionResponse(sendRequest(buildHeaders(), bodyJson, subscriptionURL, "POST"));
        }
        catch (VasErrorResponseException e)
        {
            LOG.error("Error getting VAS subscription",e);
            throw e;
        }
        LOG.warn("Dlp {} addded exp date: {}", plan, response.expirationDate);
        return response;
    }

    public VasSubscriptionConcludeResponseJsonFields concludeSubscription(String plan)
            throws IOException, URISyntaxException, ParseException, VasErrorResponseException, AuthException
    {
        URL subscriptionURL = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlSubscriptionConclude();
        VasSubscriptionJsonFields subscriptionFields = buildSubscriptionRequest(plan);
        String bodyJson = json.toJson(subscriptionFields);
        VasSubscriptionConcludeResponseJsonFields response = null;
        // The end date is parsed only for the log line; a ParseException there is logged and the
        // response is still returned.
        try {
            LOG.warn("DLPCount: SubscriptionConclude");
            response = VasJsonParser.parseConcludeResponse(sendRequest(buildHeaders(), bodyJson, subscriptionURL, "POST"));
            String date = response.endDate;

            long endDateMillis;

            try {
                endDateMillis = response.getEndDateMillis();
                LOG.warn("Dlp {} is concluded end date: {} long: {}", plan, response.endDate, endDateMillis);
            }
            catch (ParseException e) {
                LOG.error("Error parsing end date",e);
            }
        }
        catch (VasErrorResponseException e)
        {
            LOG.error("Error getting VAS subscription",e);
            throw e;
        }
        return response;
    }

    public VasSubscriptionStatusResponseJsonFields getSubscriptionStatus(String carrierPlanId)
            throws IOException, URISyntaxException, ParseException, VasErrorResponseException, AuthException
    {
        // test always uses the 163 product
        if (prefs.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT)) {
            // buildSubscriptionRequest makes the same substitution in staging, so this
            // reassignment mostly keeps the logged product id in line with the request sent.
            carrierPlanId = "000163";
        }

        URL statusURL = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlSubscriptionStatus();
        VasSubscriptionJsonFields subscriptionCheckFields = buildSubscriptionRequest(carrierPlanId);
        // toURI can throw URISyntaxException, which this method declares.
        LOG.warn("DLPCount: getSubscriptionStatus: productId: {} url: {}", carrierPlanId, statusURL.toURI());

        String bodyJson = json.toJson(subscriptionCheckFields);
        VasSubscriptionStatusResponseJsonFields response = null;
        try {
            LOG.warn("DLPCount: SubscriptionStatus");
            response = VasJsonParser.parseStatusResponse(sendRequest(buildHeaders(), bodyJson, statusURL, "POST"));
        }
        catch(VasErrorResponseException e)
        {
            LOG.warn("Error getting SubscriptionStatus",e);
            throw e;
        }

        LOG.warn("Dlp {} isSubscriptionActive: {} status: {} expiration: {}", carrierPlanId, response.isSubscriptionActive(), response.subscriptionStatus, response.expirationDate);
        return response;
    }

    /**
     * Returns null when no number is available or when the request fails; all request errors are
     * logged and swallowed, and only a malformed configured URL propagates.
     */
    public VasValidationResponseJsonFields validateSubscriber() throws MalformedURLException
    {
        boolean stagingEnvironment = prefs.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT);

        URL vasURL = MoboConfigInstance.get().getGlobal().getDlpBilling().getUrlValidateSubscriber();

        VasValidationResponseJsonFields response = null;

        String msisdn;
        if(stagingEnvironment)
        {
            // Staging validates the configured test number instead of the device's own line.
            msisdn = prefs.getString(PrefKey.BILLING_TEST_MSISDN);
        }
        else
        {
            msisdn = msisdnSource.getLine1PhoneNumber(null);
        }

        if(StringUtils.isEmpty(msisdn))
        {
            LOG.warn("Unable to get # ");
            return null;
        }

        LOG.debug("MSISDN: {}", msisdn);

        // Only the number is sent; the other two request fields are left null.
        VasValidationRequestJsonFields fields = new VasValidationRequestJsonFields(msisdn, null, null);
        String bodyJson = json.toJson(fields);

        try
        {
            LOG.warn("DLPCount: ValidateSubscriber: {}", vasURL.toURI());
            response = VasJsonParser.parseValidationResponse(sendRequest(buildHeaders(), bodyJson, vasURL, "POST"));
        }
        catch (URISyntaxException | IOException | ParseException | VasErrorResponseException | AuthException e)
        {
            LOG.error("Error getting VAS customer",e);
        }

        return response;
    }


    // HTTP
    //////////////////////////////////////////////////////////////////////////////////////////////////

    public final HashMap buildHeaders() throws IOException, URISyntaxException, ParseException, AuthException
    {
        // The auth client is rebuilt before the token is fetched, so after a staging toggle the
        // token comes from the matching environment.
        boolean vasTest = prefs.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT);

        if(vasTest != auth.isTestEnvironment())
        {
            LOG.warn("Re-initializing auth for test environment: {}", vasTest);
            auth = initializeAuth();
        }

        HashMap headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // Each request gets a new random correlation id, while the message id is a fixed value.
        headers.put("X-Correlation-Id", newCorrelationId());
        headers.put("X-Client-Id", "Melvinor_SecureWIFI");
        headers.put("X-TimeStamp", getTimestamp());
        headers.put("X-Forwarded-By", "aws-com");
        // getAccessToken may throw AuthException, which propagates to the caller.
        headers.put("Authorization", "Bearer " + auth.getAccessToken());
        headers.put("X-Message-Id", getMessageId());
        headers.put(Headers2.HeaderName.ACCEPT.name(), "application/json");

        return headers;
    }

    public final VasSubscriptionJsonFields buildSubscriptionRequest(String vasProductId) {
        String number;
        String productId;

        // In staging both the number and the product id are replaced, so a caller's product id has
        // no effect there.
        if(prefs.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT))
        {
            // test always uses the 163 product id and uses the test number
            number = prefs.getString(PrefKey.BILLING_TEST_MSISDN);
            productId = "000163";
            LOG.warn("DLPCount: Test environment, use test product: {}", productId);
        }
        else
        {
            // The device number is not checked here and may be empty or null in the request body.
            number = msisdnSource.getLine1PhoneNumber(null);
            productId = vasProductId;
        }

        return new VasSubscriptionJsonFields("Melvinor-SWF", number, productId);
    }

    public final String sendRequest(HashMap headers, String bodyJson, URL url, String httpMethod)
            throws IOException, URISyntaxException, VasErrorResponseException
    {
        // When DLP is disabled, no connection is opened; the method throws a service-style error
        // with code "999" listing the supported billing methods.
        if(!DevOptions.isDlpSupported())
        {
            Preconditions2.fail("DLP not supported");
            ErrorJsonFields errorJsonFields = new ErrorJsonFields("999",
                    "DLP not supported, supported methods: "+MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values().toString(),
                    "DLP not supported");
            ErrorResponseJsonFields notSupportedFields = new ErrorResponseJsonFields(errorJsonFields);
            throw new VasErrorResponseException(notSupportedFields);
        }

        HttpResponse httpResponse;

        HashMap vasParam = new HashMap();
        // Only logged below; these parameters are never attached to the request.
        vasParam.put("grant_type", "client_credentials");

        URI uri = new URI(url.toString());

        LOG.debug("vas param: getVasResponse: {}" + " bodyJson: {}", vasParam, bodyJson);
        ConnectionCallback connectionCallback = new ConnectionCallback(httpMethod, uri.toString(), null, bodyJson.getBytes(Charset.forName("UTF-8")));

        Set<String> keys = headers.keySet();
        // Caller headers are added first, and then Host and Content-Length are set from the URL
        // and the body.
        for (String key : keys)
        {
            connectionCallback.getHeaders().addHeader(key, (String) headers.get(key));
        }

        connectionCallback.getHeaders().setHeader(Headers2.HeaderName.HOST, url.getHost());
        // Content-Length counts UTF-8 bytes, not characters: a body of "{}" gives 2, and each "é"
        // adds 2.
        connectionCallback.getHeaders().setHeader(Headers2.HeaderName.CONTENT_LENGTH, Integer.toString(bodyJson.getBytes(Charset.forName("UTF-8")).length));

        HttpURLConnection conn = HttpHelper.openConnection(url, connectionCallback.getRequestLine().getMethod(), 0);
        LOG.warn("DLPCount: makeRequest: {}", uri);
        httpResponse = HttpHelper.makeRequest(conn, connectionCallback);

        int responseCode = httpResponse.getStatusLine().getStatusCode();
        String responseBody = httpResponse.getBodyText();

        LOG.warn("DLP response body: {}", responseBody);

        // Any status other than 200, including other 2xx codes, is treated as an error, with the
        // reply body parsed as the service's error JSON.
        if(responseCode != 200 )
        {
            VasErrorResponseException vasException;

            ErrorResponseJsonFields errorResponse = (ErrorResponseJsonFields) json.fromJson(httpResponse.getBodyText(), ErrorResponseJsonFields.class);
            vasException = new VasErrorResponseException(errorResponse);
            throw vasException;
        }

        // The raw body is returned; callers choose the VasJsonParser method for the expected type.
        return responseBody;
    }

    /**
     * Random UUID string, different on every call.
     */
    public final String newCorrelationId() {
        return UUID.randomUUID().toString();
    }
    public final String getMessageId() {
        return "1000";
    }

    /**
     * Current UTC timestamp from DateUtils, sent in the X-TimeStamp header.
     */
    public final String getTimestamp() {
        return DateUtils.utcTimestamp();
    }

}
