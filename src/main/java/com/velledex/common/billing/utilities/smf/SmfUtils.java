/*
 * Static helpers for the SMF billing path. They decide whether SMF is disabled or past its
 * cut-off, find the SMF billing method in the global config and classify error codes as retryable.
 * They also convert between epoch millis and the SMF date text formats, and keep SOC trial,
 * license and subscriber state in `Preferences`. `isSmfDisabled` calls `disableSmf`, which uses
 * `getSmfBillingMethod`, so a past cut-off adds the found method to the disabled set. The global
 * config is read through `MoboConfigInstance.get()` at each call.
 */
package com.velledex.common.billing.utilities.smf;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.core.billing.common.LicenseCheckSchedule;
import app.core.billing.data.store.DataSource;
import app.core.billing.data.store.sql.LicenseDataSource;
import app.core.billing.data.store.sql.TransactionalDataSource;
import app.core.util.Preferences;
import app.core.util.RetrySettings;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;

public class SmfUtils {

    public static Logger logger = MoboLogger.INSTANCE.getLogger(SmfUtils.class.getName());
    /**
     * Search key for `getSmfBillingMethod`, matched case-insensitively anywhere inside each
     * supported method name; it is public, static and reassignable.
     */
    public static String sprintName = "SPRINT";

    public SmfUtils() {

    }

    /**
     * Each constant carries the text returned by `getText`; most are snake_case keys, while
     * `SOC_ALREADY_ADDED` holds a full sentence.
     */
    public enum GENERIC_ERROR_MESSAGES {
        INSUFFICIENT_FUNDS("insufficient_funds"),
        SOC_ALREADY_EXPIRED("soc_already_expired"),
        SOC_NOT_ACTIVE("soc_not_active"),
        SOC_ALREADY_ADDED("The services requested to be added already exist on the subscriber"),
        SOC_ALREADY_ACTIVE("soc_already_active"),
        INACTIVE_USER("subscriber_inactive"),
        CONNECTIVITY_FAILURE("connectivity_failure");

        private String text;

        GENERIC_ERROR_MESSAGES(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * A past cut-off wins first and, as a side effect, records the SMF method as disabled in
     * preferences before returning true. Otherwise the result is true only if the stored disabled
     * set contains either Sprint premium service name.
     */
    public static boolean isSmfDisabled(Preferences preferences) {

        if (SmfUtils.isSmfPastCutOff()) {
            SmfUtils.disableSmf(preferences);
            return true;
        }

        Set<String> disaBillingMethods = preferences.getStringSet(MelvinorPreference.DISABLED_BILLING_METHODS);

        // An empty disabled set returns false early without checking the two names.
        if (disaBillingMethods.isEmpty()) {
            return false;
        }

        if ((disaBillingMethods.contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE.name()) ||
                disaBillingMethods.contains(ProductBillingMethod.SPRINT_PREMIUM_SERVICE_IOS.name()))) {
            logger.debug("isSmfDisabled: disabled");
            return true;
        }

        return false;
    }

    /**
     * Reads the cut-off flag from the global billing config on each call, so a config change takes
     * effect immediately.
     */
    public static boolean isSmfPastCutOff() {

        if (MoboConfigInstance.get().getGlobal().getBillingConfig().isSmfCutOff()) {
            logger.debug("isSmfDisabled: past cut off date");
            return true;
        } else {
            logger.debug("isSmfDisabled: not past cut off date");
            return false;
        }

    }

    /**
     * Walks the configured supported billing method values in the map's iteration order and
     * returns the first one containing `sprintName` in any case. Throws `NotFoundException` when
     * none contains it.
     */
    public static ProductBillingMethod getSmfBillingMethod() throws NotFoundException {
        for (String supportedBillingMethod : MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values()) {
            // case-insensitive search for sprintName inside the method name
            boolean found = false;
            if (supportedBillingMethod != null && sprintName != null) {
                int length = sprintName.length();
                // When the value is shorter than `sprintName`, `max` is negative and the loop
                // never runs. For "SPRINT_PREMIUM_SERVICE" (22 chars), `max` is 16 and offset 0
                // already matches.
                int max = supportedBillingMethod.length() - length;
                for (int offset = 0; offset <= max; offset++) {
                    if (supportedBillingMethod.regionMatches(true, offset, sprintName, 0, length)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                // `valueOf` is case-sensitive and exact, so a value found case-insensitively, such
                // as a lower-case name, throws `IllegalArgumentException` unless it equals a
                // constant name.
                ProductBillingMethod ret = ProductBillingMethod.valueOf(supportedBillingMethod);
                logger.warn("Supported SMF method: {}", ret.name());
                return ret;
            }

        }

        throw new NotFoundException("SMF billing method not found");
    }

    public enum SimulateSmfExceptions {
        NONE, RETRIABLE_GENERIC, UNRETRIABLE_GENERIC, AUTH, MISSING_PARAMETER
    }


    /**
     * Selects the text pattern in `parseSmfTimestamp` and `convertToSmfTimestamp`. For
     * `DIGITAL_RIGHT` the two use different patterns: parsing reads a weekday-and-zone text, while
     * converting writes an ISO-style timestamp.
     */
    public enum SMF_DATE_FORMAT {
        DIGITAL_RIGHT, SOC_INFO
    }

    /**
     * Returns true for an "ERR-5xx" system code regardless of status. Otherwise statuses 2, 8 and
     * 9 retry, status 4 depends on the system code, and every other status, such as 6, returns
     * false.
     */
    public static boolean isRetryableErrorCode(int statusCode, String systemCode) {

        boolean retry = false;

        logger.warn("smf:isRetryableErrorCode: {} systemCode: {}", statusCode, systemCode);

        // system codes of the form ERR-5xx are always retryable
        if (systemCode != null && !systemCode.isEmpty() && systemCode.matches("ERR-5\\d\\d$")) {
            // `matches` tests the whole string, so "ERR-503" returns here, while "ERR-5031" or
            // "XERR-503" fall through to the status switch.
            return true;
        }

        switch (statusCode) {

            case 2:
                retry = true;
                break;
            case 4:
                if (systemCode != null) {
                    logger.warn("systemCode: " + systemCode);
                    try {
                        // A non-numeric code such as "ERR-404" parses to `UNKNOWN`, which matches
                        // no branch below and leaves `retry` false.
                        SmfSystemCode smfSystemCode = parseSystemCode(systemCode);

                        if ((smfSystemCode == SmfSystemCode.INVALID_MDN) ||
                                (smfSystemCode == SmfSystemCode.INVALID_MDN_LENGTH) ||
                                (smfSystemCode == SmfSystemCode.INVALID_USER_ID_TYPE) ||
                                (smfSystemCode == SmfSystemCode.MSO_CODE_MISSING) ||
                                (smfSystemCode == SmfSystemCode.NO_NAI) ||
                                (smfSystemCode == SmfSystemCode.REFUND_CODE_ARGUMENT_MISSING) ||
                                (smfSystemCode == SmfSystemCode.ID_REQUEST_ARGUMENT_INCORRECT) ||
                                (smfSystemCode == SmfSystemCode.INVALID_REFUND_CODE) ||
                                (smfSystemCode == SmfSystemCode.USER_DOES_NOT_EXIST) ||
                                (smfSystemCode == SmfSystemCode.MAKE_PAYMENT_ON_ACCOUNT) ||
                                (smfSystemCode == SmfSystemCode.NOT_AUTHORIZED_FOR_PURCHASES) ||
                                (smfSystemCode == SmfSystemCode.NO_RIGHTS_FOR_PRODUCT) ||
                                (smfSystemCode == SmfSystemCode.PCS_SERVICE_DISABLED) ||
                                (smfSystemCode == SmfSystemCode.PRODUCT_ALREADY_OWNED) ||
                                (smfSystemCode == SmfSystemCode.NO_SUBSCRIPTION_TO_PRODUCT) ||
                                (smfSystemCode == SmfSystemCode.NO_ACTIVE_SUBSCRIPTION_TO_PRODUCT) ||
                                (smfSystemCode == SmfSystemCode.MONTHLY_REFUND_LIMIT_REACHED) ||
                                (smfSystemCode == SmfSystemCode.YEARLY_REFUND_LIMIT_REACHED) ||
                                (smfSystemCode == SmfSystemCode.YEARLY_CONTENT_REFUND_LIMIT_REACHED) ||
                                (smfSystemCode == SmfSystemCode.DEVICE_NOT_FOUND) ||
                                (smfSystemCode == SmfSystemCode.SUSPENDED_MDN) ||
                                (smfSystemCode == SmfSystemCode.DEVICE_IMPROPERLY_PROVISIONED) ||
                                (smfSystemCode == SmfSystemCode.PRODUCT_ID_REQUEST_ARGUMENT_INCORRECT) ||
                                (smfSystemCode == SmfSystemCode.LICENSE_ID_REQUEST_ARGUMENT_INCORRECT) ||
                                (smfSystemCode == SmfSystemCode.PRODUCT_VERSION_NOT_AVAILABLE))
                            retry = false;
                        else if (smfSystemCode == SmfSystemCode.PURCHASE_AUTHORIZATION_FAILED_INTERNALLY) {
                            // Among parsed system codes under status 4, this is the only one that
                            // leads to a retry.
                            retry = true;
                        } else if (smfSystemCode == SmfSystemCode.NO_RIGHTS_FOR_PRODUCT) {
                            retry = false;
                        }

                    } catch (NumberFormatException exception) {
                        logger.error("error trying to use systemCode: " + exception);
                    }
                } else {
                    // Status 4 with no system code retries only when the global internal-error
                    // retry setting is on; otherwise it stays false.
                    if (RetrySettings.isInternalErrorRetryEnabled()) {
                        logger.warn("Smf: Smf internal error detected with no system code.  Retry");
                        retry = true;
                    }
                }

                break;
            case 8:
                retry = true;
                break;
            case 9:
                retry = true;
                break;
        }
        return retry;

    }

    /**
     * Returns `UNKNOWN` when the text is not a decimal integer. `Integer.valueOf` throws
     * `NumberFormatException` for null too, so null also yields `UNKNOWN`.
     */
    public static SmfSystemCode parseSystemCode(String systemCode) {
        SmfSystemCode smfSystemCode = SmfSystemCode.UNKNOWN;

        try {
            smfSystemCode = SmfSystemCode.getCode(Integer.valueOf(systemCode));
        } catch (NumberFormatException exception) {
            logger.error("error getting system code for string {}", systemCode);
        }

        return smfSystemCode;
    }

    /**
     * While a fallback trial is running (complimentary end still in the future and fallback used),
     * this ends it now. It moves the end and verify dates to the current time, marks the license
     * inactive and returns today's date. Because the end date then equals a past instant, later
     * calls take the else branch and format the license expiration as yyyy-MM-dd.
     */
    public static String getSocInfoDate(Preferences preferences, ProductLicense license) {
        logger.warn("IsSocTrialActive");

        String dateString;
        boolean isSocTrialActive = (preferences.getLong(MelvinorPreference.SOC_COMPLIMENTARY_END_DATE) > System.currentTimeMillis() &&
                preferences.getBoolean(MelvinorPreference.SOC_FALLBACK_USED));
        if (isSocTrialActive) {
            logger.warn("SOC: unsubscribed during trial period");
            Long currentTime = System.currentTimeMillis();
            preferences.putLong(MelvinorPreference.SOC_COMPLIMENTARY_END_DATE, currentTime);
            preferences.putLong(MelvinorPreference.SOC_VERIFY_DATE, currentTime);

            Long newTimestamp = System.currentTimeMillis();
            dateString = SmfUtils.convertToSmfTimestamp(newTimestamp, SMF_DATE_FORMAT.SOC_INFO);
            preferences.putBoolean(MelvinorPreference.LICENSE_ACTIVE, false);
        } else {
            dateString = SmfUtils.convertToSmfTimestamp(license.getLicenseExpirationDate(), SMF_DATE_FORMAT.SOC_INFO);
        }
        return dateString;
    }

    /**
     * Sets the next verification and the license expiration to now plus the configured interval in
     * days and clears the cancelled date. With a 30-day interval, both land 30 days ahead. When
     * `fallbackUsed`, the same instant becomes the complimentary end and the fallback flag is set,
     * which `getSocInfoDate` later reads to detect a trial.
     */
    public static ProductLicense activateSoc(Preferences preferences, ProductLicense license, boolean fallbackUsed) {

        Calendar calculatedExpiration = Calendar.getInstance();
        calculatedExpiration.add(Calendar.DATE, MoboConfigInstance.get().getGlobal().getSocVerificationIntevalDays());
        long ret = calculatedExpiration.getTimeInMillis();
        logger.warn("SOC activateSoc new exp: {}", ret);
        preferences.putLong(MelvinorPreference.SOC_VERIFY_DATE, ret);
        license.setLicenseExpirationDate(ret, true);
        license.setCancelledDate(0);

        if (fallbackUsed) {
            preferences.putLong(MelvinorPreference.SOC_COMPLIMENTARY_END_DATE, ret);
            preferences.putBoolean(MelvinorPreference.SOC_FALLBACK_USED, true);
        }

        return license;
    }

    /**
     * Builds a new formatter per call, so no `SimpleDateFormat` instance is shared between
     * callers. Text that does not fit the pattern throws `ParseException` to the caller. `hh` is
     * the 12-hour clock field.
     */
    public static long parseSmfTimestamp(String smfTimestamp, SMF_DATE_FORMAT format) throws ParseException {

        SimpleDateFormat sdf;

        switch (format) {

            case DIGITAL_RIGHT:
                sdf = new SimpleDateFormat("EE, dd MMM yyyy hh:mm:ss z", Locale.US);
                break;
            case SOC_INFO:
                sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                break;
            default:
                logger.error("Date format not available for conversion: {}", smfTimestamp);
                return 0;

        }

        Date d;
        d = sdf.parse(smfTimestamp);

        return d.getTime();
    }

    /**
     * For `DIGITAL_RIGHT`, `Z` renders the offset as four digits. The substring step inserts a
     * colon before the last two, turning "+0530" into "+05:30". `SOC_INFO` gives a date only. Both
     * use the default time zone.
     */
    public static String convertToSmfTimestamp(long timestamp, SMF_DATE_FORMAT format) {

        if (format.equals(SMF_DATE_FORMAT.DIGITAL_RIGHT)) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            String ret = formatter.format(new Date(timestamp));
            return ret.substring(0, ret.length() - 2) + ":" + ret.substring(ret.length() - 2);
        } else if (format.equals(SMF_DATE_FORMAT.SOC_INFO)) {
            logger.warn("convertToSmfTimestampFromMillisTimestamp {}", timestamp);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            String ret = formatter.format(new Date(timestamp));
            return ret;
        } else {
            logger.error("SMF date format not found: {}", timestamp);
            return null;
        }

    }

    /**
     * Does nothing when no SMF method is configured. Otherwise adds its name to the disabled set
     * only if it is not already there, so repeated calls leave a single entry.
     */
    public static void disableSmf(Preferences preferences) {

        logger.warn("DLP disableSMF");
        Set<String> disaBillingMethods = preferences.getStringSet(MelvinorPreference.DISABLED_BILLING_METHODS);

        MoboConfigInstance.get().getGlobal().getSupportedBillingMethods();
        ProductBillingMethod wspremium;
        try {
            wspremium = SmfUtils.getSmfBillingMethod();
        } catch (NotFoundException e) {
            logger.error("DLP disableSMF: SMF billing method not found");
            return;
        }

        if (!disaBillingMethods.contains(wspremium.name())) {
            logger.warn("DLP shouldQueryProvider: SMF disabled add: {} to disabledBillingMethods", wspremium.name());
            preferences.addToStringSet(MelvinorPreference.DISABLED_BILLING_METHODS, wspremium.name());
        } else
            logger.warn("DLP shouldQueryProvider: SMF already disabled");
    }

    /**
     * Keeps the first nine characters. A shorter id makes `substring` throw, and that is caught,
     * so "1234" comes back unchanged while "12345678901" becomes "123456789".
     */
    public static String truncate(String subscriberId) {
        try {
            subscriberId = subscriberId.substring(0, 9);
        } catch (StringIndexOutOfBoundsException ignored) {
        }
        return subscriberId;
    }

    public static boolean isActiveUser(Preferences prefs) {
        return prefs.getBoolean(MelvinorPreference.SMF_ISACTIVEUSER);
    }

    /**
     * Stores whether the subscriber is active and when that was recorded.
     */
    public static void updateActiveSubscriber(Preferences prefs, boolean isActiveUser) {
        logger.warn("UpdateActiveSubscriber: {}", isActiveUser);
        prefs.putBoolean(MelvinorPreference.SMF_ISACTIVEUSER, isActiveUser);
        prefs.putLong(MelvinorPreference.SMF_ISACTIVEUSER_TIMESTAMP, System.currentTimeMillis());
    }

    /**
     * `dataSource` must implement both `TransactionalDataSource` and `LicenseDataSource`, or a
     * cast throws `ClassCastException`. An `SQLException` from the update is caught and reported
     * as a false return.
     */
    public static boolean changeSocLicenseAvailability(DataSource dataSource, ProductLicense license, boolean isAvailable) {

        boolean updated;
        try {
            TransactionalDataSource transactionalDataSource = (TransactionalDataSource) dataSource;
            transactionalDataSource.beginTransaction();

            ((LicenseDataSource) dataSource).setLicenseAvailable(license, isAvailable);
            updated = true;
        } catch (SQLException e) {
            e.printStackTrace();
            updated = false;
        }
        ((TransactionalDataSource) dataSource).endTransaction();
        logger.warn("changeSocLicenseAvailability to: {} updated: {}", isAvailable, updated);
        return updated;
    }

    /**
     * The License verification is due if the query interval has elapsed since the last check.
     *
     * @return true if query is needed, false otherwise
     */
    public static boolean isLicenseCheckDue(Preferences preferences) {
        long requiredMillis = LicenseCheckSchedule.getQueryIntervalMillis(preferences);
        long timeElapsedFromLastCheck = System.currentTimeMillis() - preferences.getLong(MelvinorPreference.LAST_LICENSE_CHECK_TIME);

        logger.warn("BP: query interval: {} millis Since last checkin: {}", requiredMillis, timeElapsedFromLastCheck);

        // Strictly greater: with a one-day interval of 86,400,000 ms, an elapsed time of exactly
        // 86,400,000 is not due, and 86,400,001 is.
        return timeElapsedFromLastCheck > requiredMillis;
    }
}
