/*
 * Keeps the subscriber status and carrier status in memory, backed by preferences so that a new
 * instance starts from the last stored values. The constructor reloads both values.
 * updateFromResponse writes the fields and the preferences together, and clearCache resets the
 * preferences to -1. Cache expiry and the subscriber id come from BaseSubscriberStore, with the
 * duration supplied by getCacheDurationMillis.
 */
package billing.dlp;

import com.velledex.common.billing.provider.dish.schema.VasValidationResponseJsonFields;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

import billing2.BaseSubscriberStore;

/**
 * Dish-specific subscriber state management.
 *
 * Stores values in shared preferences.
 */
public class DlpSubscriberState extends BaseSubscriberStore {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DlpSubscriberState.class.getName());

    public VasValidationResponseJsonFields.DISH_VAS_SUBSCRIBER_STATUS subscriberStatus;
    public VasValidationResponseJsonFields.CARRIER_STATUS carrierStatus;

    // default 24 hours
    public static long cacheDurationMillis = 86_400_000;

    public DlpSubscriberState(PreferenceApi store) {
        super(store);

        VasValidationResponseJsonFields.DISH_VAS_SUBSCRIBER_STATUS subscriberStatus = VasValidationResponseJsonFields.DISH_VAS_SUBSCRIBER_STATUS.SUBSCRIBER_UNKOWN;

        try {
            // The status is stored as a string, so a missing or non-numeric preference makes
            // Integer.valueOf throw NumberFormatException and leaves SUBSCRIBER_UNKOWN in place.
            subscriberStatus = VasValidationResponseJsonFields.DISH_VAS_SUBSCRIBER_STATUS.fromInt(Integer.valueOf(preferences.getString(PrefKey.SUBSCRIBER_STATUS)));
        } catch (NumberFormatException e) {
            LOG.error("Error parsing subscriber status from shared prefs", e);
        }
        this.subscriberStatus = subscriberStatus;

        // The carrier status is stored as an int, unlike the subscriber status, and goes straight
        // to fromInt with no parse step.
        this.carrierStatus = VasValidationResponseJsonFields.CARRIER_STATUS.fromInt(preferences.getInt(PrefKey.DISH_CARRIER_STATUS));
    }

    @Override
    public long getCacheDurationMillis() {
        return cacheDurationMillis;
    }

    @Override
    public void clearCache()
    {
        super.clearCache();
        preferences.putString(PrefKey.DISH_SUBSCRIBER_LINE_ID, "");
        // Both statuses are reset to -1, which the constructor later passes to fromInt; the
        // subscriber status keeps its string form.
        preferences.putString(PrefKey.SUBSCRIBER_STATUS, String.valueOf(-1));
        preferences.putInt(PrefKey.DISH_CARRIER_STATUS, -1);
    }

    public boolean isCarrierActive()
    {
        return carrierStatus == VasValidationResponseJsonFields.CARRIER_STATUS.CARRIER_ACTIVE;
    }

    public boolean isSubscriberActive()
    {
        return subscriberStatus == VasValidationResponseJsonFields.DISH_VAS_SUBSCRIBER_STATUS.SUBSCRIBER_ACTIVE;
    }

    public void updateFromResponse(VasValidationResponseJsonFields response)
    {
        // no response: keep the cached state
        if (response == null) {
            return;
        }
        // Updates the in-memory fields and then persists the same values, so a fresh instance
        // created afterwards reads what this response set.
        super.setSubscriberId(response.customer.subscriptionId);
        subscriberStatus = VasValidationResponseJsonFields.DISH_VAS_SUBSCRIBER_STATUS.fromInt(response.subscriberStatus);
        carrierStatus = VasValidationResponseJsonFields.CARRIER_STATUS.fromInt(response.carrierStatus);
        preferences.putString(PrefKey.DISH_SUBSCRIBER_LINE_ID, response.customer.msisdn);
        preferences.putInt(PrefKey.DISH_CARRIER_STATUS, carrierStatus.getValue());
        preferences.putString(PrefKey.SUBSCRIBER_STATUS, String.valueOf(subscriberStatus.getValue()));
    }
}
