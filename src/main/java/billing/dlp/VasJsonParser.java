/*
 * Static helpers for the VAS replies: UTC date parsing in two ISO layouts, stripping a leading
 * country digit, spotting the conflict error code, and typed JSON parsing through one shared
 * mapper. The class is abstract and has only static members, so it is used without creating an
 * instance.
 */
package billing.dlp;

import com.velledex.apache.commons.StringUtils;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionConcludeResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasSubscriptionStatusResponseJsonFields;
import com.velledex.common.billing.provider.dish.schema.VasValidationResponseJsonFields;
import com.velledex.utilities.logging.MoboLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.slf4j.Logger;

import json.JsonMapper;
public abstract class VasJsonParser
{
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(VasJsonParser.class.getName());
    /**
     * The 'Z' is matched as literal text, so the zone comes from setTimeZone(UTC) in parseDate,
     * not from the string.
     */
    public static String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static String ISO_DATE_MILLIS_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * isConflictError compares a service error's code against this value.
     */
    public static String CONFLICT_ERROR_CODE = "4001";

    public static JsonMapper json = new JsonMapper();

    /**
     * @param iso8601 date and time in format yyyy-MM-dd'T'HH:mm:ss'Z' (UTC)
     * @return long epoch time in milliseconds
     * @throws ParseException
     */
    public static long parseIsoDate(String iso8601) throws ParseException {
        return parseDate(iso8601, ISO_DATE_FORMAT);
    }

    public static long parseDate(String iso8601, String format) throws ParseException {
        // A new SimpleDateFormat is made on each call because that class keeps parse state and is
        // not thread-safe. Example: "1970-01-01T00:00:01Z" with ISO_DATE_FORMAT gives 1000.
        // DateFormat.parse(String) may stop before the end of the text, so trailing characters can
        // go unnoticed.
        DateFormat formatter = new SimpleDateFormat(format, Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = formatter.parse(iso8601);
        return date.getTime();
    }

    public static long parseIsoMillis(String iso8601) throws ParseException {
        return parseDate(iso8601, ISO_DATE_MILLIS_FORMAT);
    }

    /**
     * Drops one leading "1": "1" plus ten digits becomes those ten digits, and any other number is
     * returned unchanged. The phone must be non-null.
     */
    public static String stripCountryPrefix(String phone)
    {
        if(phone.startsWith("1"))
        {
            return phone.substring(1);
        }
        return phone;
    }

    public static boolean isConflictError(VasErrorResponseException e) {
        // Needs a response with a non-null error object; a code other than CONFLICT_ERROR_CODE
        // gives false.
        String responseErrorCode = e.getResponse().error.code;
        LOG.warn("checking for existing or conflict error response code: {}", responseErrorCode);
        return StringUtils.equals(CONFLICT_ERROR_CODE, responseErrorCode);
    }

    public static VasSubscriptionConcludeResponseJsonFields parseConcludeResponse(String response)
    {
        // Each parser casts the shared mapper's result to the requested schema type.
        return (VasSubscriptionConcludeResponseJsonFields) json.fromJson(response, VasSubscriptionConcludeResponseJsonFields.class);
    }

    public static VasSubscriptionResponseJsonFields parseSubscriptionResponse(String response)
    {
        return (VasSubscriptionResponseJsonFields) json.fromJson(response, VasSubscriptionResponseJsonFields.class);
    }

    public static VasSubscriptionStatusResponseJsonFields parseStatusResponse(String response)
    {
        return (VasSubscriptionStatusResponseJsonFields) json.fromJson(response,VasSubscriptionStatusResponseJsonFields.class);
    }

    public static VasValidationResponseJsonFields parseValidationResponse(String response)
    {
        return (VasValidationResponseJsonFields) json.fromJson(response,VasValidationResponseJsonFields.class);
    }
}
