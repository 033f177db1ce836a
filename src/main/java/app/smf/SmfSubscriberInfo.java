/*
 * Holds subscriber attributes cached in preferences and checks whether that cache is still fresh.
 * Every string field is read once in the constructor. The update time is re-read from preferences
 * on each call, so a later cache write changes freshness without building a new object. The
 * freshness window starts at a 24-hour default, and the constructor replaces it with the licence
 * query interval.
 */
package app.smf;

import com.velledex.utilities.logging.MoboLogger;

import billing.LicenseRefreshManager;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Serves as storage method for app relevant subscriber info attributes
 */
public class SmfSubscriberInfo {
    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(SmfSubscriberInfo.class.getName());
    public PreferenceApi prefs;
    public String subId;
    public String brand;
    public String accountStatus;
    public String status;
    public String accountType;
    public String accountSubType;
    public String xpStatus;
    public String errorMessage;

    public SmfSubscriberInfo(PreferenceApi prefs){
        this.prefs = prefs;
        this.subId = prefs.getString(PrefKey.SMF_SUBINFO_SUBID);
        this.brand = prefs.getString(PrefKey.SMF_SUBINFO_BRAND);
        this.accountStatus = prefs.getString(PrefKey.SMF_SUBINFO_ACCT_STATUS);
        this.status = prefs.getString(PrefKey.SMF_SUBINFO_STATUS);
        this.accountType = prefs.getString(PrefKey.SMF_SUBINFO_ACCT_TYPE);
        this.accountSubType = prefs.getString(PrefKey.SMF_SUBINFO_ACCT_SUB_TYPE);
        this.xpStatus = prefs.getString(PrefKey.SMF_SUBINFO_XP_STATUS);
        this.errorMessage = prefs.getString(PrefKey.SMF_SUBINFO_CACHED_ERROR_MESSAGE);

        // Field initializers run before the constructor body, so this value replaces the 24-hour
        // default on every constructed instance.
        this.validityMillis = LicenseRefreshManager.getQueryInterval(prefs);

    }

    public String getBrand() {
        return brand;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getUpdateTimeMillis() {
        return prefs.getLong(PrefKey.SMF_SUBINFO_UPDATE_TIME_MILLS);
    }

    public long validityMillis = 86400000; // Default time threshold 24H for update purpose
    public boolean isDateTimeValid(){
        // An update time of zero or less means nothing was stored, so the cache is stale. For
        // example, with a window of 86400000 and an update 3600000 ms ago, 3600000 < 86400000
        // makes it valid. A stored time in the future gives a negative difference, which also
        // counts as valid.
        boolean isDateValid = (getUpdateTimeMillis() > 0 && System.currentTimeMillis()-getUpdateTimeMillis() < validityMillis);
        LOGGER.warn("smf: subscribercache isDateTimeValid: {} threshold: {}",isDateValid,validityMillis);
        return isDateValid;
    }

    @Override
    public String toString() {
        String ret = "";
        // The update time is read from preferences when the string is built, not captured at
        // construction.
        ret += "id: " + subId + "\n" +
               "brand: " + brand + "\n" +
               "accountStatus: " + accountStatus + "\n" +
               "status: " + status + "\n" +
               "accountType: " + accountType + "\n" +
               "accountSubType: " + accountSubType + "\n" +
               "xpStatus: " + xpStatus + "\n" +
               "errorMessage: " + errorMessage + "\n" +
               "updateTime: " + prefs.getLong(PrefKey.SMF_SUBINFO_UPDATE_TIME_MILLS);
        return ret;
    }

}
