/*
 * Static helpers for the billing gateway: they build request headers and tell which gateway errors
 * are a retryable token expiry. They also turn response bodies into feature arrays, subscriber
 * records or ApiGeeErrorException. Feature and subscriber parsing fall back to the error format
 * when a body does not fit, so a gateway error carried in any response surfaces as an exception
 * and is reported to the UiHelper.
 */
package app.tmo.vasp;

import com.velledex.common.billing.provider.tmobile.schema.apigee.ErrorJsonFields;
import com.velledex.common.billing.provider.tmobile.schema.apigee.ErrorResponseJsonFields;
import com.velledex.common.billing.provider.tmobile.schema.apigee.FeatureJsonFields;
import com.velledex.common.billing.provider.tmobile.schema.apigee.SubscriberJsonFields;
import com.velledex.common.billing.provider.tmobile.schema.apigee.SubscriberResponseJsonFields;
import com.velledex.common.billing.provider.tmobile.schema.apigee.UserStatusResponseJsonFields;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.LinkedHashMap;

import billing2.ApiGeeErrorException;
import billing2.BillingHttp;
import json.JsonMapper;
import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.XorCodec;

public abstract class VaspResponseParser {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(VaspResponseParser.class.getSimpleName());
    public static final JsonMapper jsonParser = new JsonMapper();
    /**
     * Reason code that marks an expired DAT token. It is matched case-insensitively and is also
     * used in tokenExpiredBody for the simulated expiry.
     */
    public static String tokenExpiredCode = "ERR-1091";
    public static String tokenExpiredBody = " {\"errors\":[{\"reasonCode\":\"ERR-1091\",\"systemMessage\":\"Unauthorized\",\"userMessage\":\"Token Expired\"}]}";

    public static LinkedHashMap buildExistingFeaturesHeaders(String datToken, PreferenceApi settings) {
        LinkedHashMap headers = buildHeaders(datToken, settings);
        headers.put("X-Workflow", "Existing Features");
        headers.put("X-Client-Version", "8");

        return headers;
    }

    /**
     * Base headers shared by both workflows: the common billing headers plus the app id, brand and
     * client id from the global config.
     */
    public static LinkedHashMap buildHeaders(String datToken, PreferenceApi settings) {
        LinkedHashMap headers = BillingHttp.commonHeaders(datToken, settings);

        headers.put("X-App-ID", MoboConfigInstance.get().getGlobal().getTmoBilling().getApiHeaderAppId());
        headers.put("X-Brand", MoboConfigInstance.get().getGlobal().getTmoBilling().getHeaderBrand());
        headers.put("X-Client-ID", MoboConfigInstance.get().getGlobal().getTmoBilling().getApiHeaderClientId());

        return headers;
    }

    /**
     * Picks the staging or production stored value according to the staging flag and decodes it
     * with XorCodec, using a key from the global config.
     */
    public static String computeSignature(PreferenceApi settings) {
        String tpsk;
        if (settings.getBoolean(PrefKey.IS_STAGING_ENVIRONMENT)) {
            tpsk = XorCodec.decode(settings.getString(PrefKey.TPSKS), MoboConfigInstance.get().getGlobal().getPbk());
        } else {
            tpsk = XorCodec.decode(settings.getString(PrefKey.TPSKP), MoboConfigInstance.get().getGlobal().getPbk());
        }
        return tpsk;
    }

    public static LinkedHashMap buildEnterpriseHeaders(String datToken, PreferenceApi settings) {
        LinkedHashMap headers = buildHeaders(datToken, settings);
        headers.put("X-Workflow", "Enterprise");
        headers.put("Content-Type", "application/json");

        return headers;
    }

    public static boolean isTokenExpiredError(ApiGeeErrorException e, PreferenceApi settings) {
        // An expired-token code counts only while the TEST_DAT_TOKEN preference is empty. With a
        // test token set, expiry is treated as a final error and no refresh is tried.
        return e.getReasonCode().equalsIgnoreCase(tokenExpiredCode) &&
                settings.getString(PrefKey.TEST_DAT_TOKEN).isEmpty();
    }

    public static boolean isRetryable(Exception ex, PreferenceApi settings) {
        // Order matters: MalformedURLException is an IOException, so it must be tested first to be
        // excluded. Example: a timeout raised as IOException gives true, while a
        // URISyntaxException or ParseException gives false.
        if (ex instanceof ApiGeeErrorException) {
            return isTokenExpiredError((ApiGeeErrorException) ex, settings);
        } else if (ex instanceof MalformedURLException) {
            return false;
        } else if (ex instanceof IOException) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses error information from the response body and returns an ApiGeeErrorException if an error is found.
     *
     * @param responseBody the response body from the Billing VASP
     * @return an ApiGeeErrorException if present in the response body
     */
    public static ApiGeeErrorException parseErrorResponse(String responseBody, final UiHelper eReporter) {
        ApiGeeErrorException ex = null;
        try {
            // Only the first entry of errors is used. A body that is not in this shape, or has an
            // empty or missing errors array, throws a RuntimeException that is caught and yields
            // null.
            final ErrorJsonFields error =
                    ((ErrorResponseJsonFields) jsonParser.fromJson(responseBody, ErrorResponseJsonFields.class)).errors[0];
            LOG.warn("Throwing: Error response code: {}, userMessage: {}, systemMessage: {}",
                    error.reasonCode, error.userMessage, error.systemMessage);
            ex = new ApiGeeErrorException(error.reasonCode, error.userMessage, error.systemMessage);
        } catch (RuntimeException ex1) {
            LOG.warn("failed to parse error: {}", ex1.getMessage());
        }
        // Only a parsed error is reported to the UI helper, as an APIGEE_ERROR event.
        if (null != ex) {
            LOG.warn("Parsed ApiGeeErrorException: {}", ex.getMessage());
            eReporter.report(UiHelper.EventType.APIGEE_ERROR, "Code: " + ex.getReasonCode(), "Message: " + ex.getMessage());
        }
        return ex;
    }

    public static FeatureJsonFields[] parseFeatures(final String body, final UiHelper eReporter) throws ApiGeeErrorException {
        FeatureJsonFields[] features = new FeatureJsonFields[]{};
        try {
            final UserStatusResponseJsonFields userStatus =
                    (UserStatusResponseJsonFields) jsonParser.fromJson(body, UserStatusResponseJsonFields.class);
            // A missing userStatus object fails here with a RuntimeException and goes down the
            // error path.
            features = userStatus.userStatus.features;
        } catch (RuntimeException ex) {
            LOG.warn("failed to parse feature: {}", ex.getMessage());
            // check if error response
            final ApiGeeErrorException errorException = parseErrorResponse(body, eReporter);
            if (null != errorException) {
                LOG.warn("feature query errorException: {}", ex.getMessage());
                // throw error information received from the api server
                throw errorException;
            } else {
                // A body that is neither a feature list nor an error gives an empty array, not an
                // exception.
                LOG.warn("failed to parse feature or error: {}", body);
            }
        }

        return features;
    }

    public static SubscriberJsonFields parseSubscriber(String body, final UiHelper eReporter)
            throws ApiGeeErrorException, NotFoundException {
        SubscriberJsonFields subscriberStatusFields = null;
        try {
            SubscriberResponseJsonFields subscriberResponse =
                    (SubscriberResponseJsonFields) jsonParser.fromJson(body, SubscriberResponseJsonFields.class);
            subscriberStatusFields = subscriberResponse.data;
        } catch (RuntimeException ex) {
            LOG.warn("failed to parse subscriber: {}", ex.getMessage());
            // check if error response
            final ApiGeeErrorException errorException = parseErrorResponse(body, eReporter);
            if (null != errorException) {
                LOG.warn("subscriber query errorException: {}", ex.getMessage());
                // throw error information received from the api server
                throw errorException;
            } else {
                LOG.warn("failed to parse subscriber or error: {}", body);
            }
        }
        // Reached when data is null or when the body was neither a subscriber record nor an error;
        // querySubscriber does not retry this case.
        if (null == subscriberStatusFields) {
            throw new NotFoundException("No subscriber found in the response");
        }
        return subscriberStatusFields;
    }
}
