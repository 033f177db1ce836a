/*
 * Keeps the subscriber's status code, and through BaseSubscriberStore its id, in preferences, so
 * the values outlive this object and a new instance over the same settings reads them back.
 */
package app.tmo.vasp;

import com.velledex.common.billing.provider.tmobile.schema.apigee.SubscriberJsonFields;
import com.velledex.utilities.logging.MoboLogger;

import billing2.BaseSubscriberStore;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

public class SubscriberCache extends BaseSubscriberStore {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SubscriberCache.class.getSimpleName());

    public SubscriberCache(PreferenceApi settings) {
        super(settings);
        String status = settings.getString(PrefKey.SUBSCRIBER_STATUS);
        LOG.debug("Initialized TmoVaspSubscriberCache with subscriberStatus: {}", status);
    }

    public boolean isActive() {
        // The subscriber counts as active only when the stored status code equals the ACTIVE code.
        return preferences.getString(PrefKey.SUBSCRIBER_STATUS).equals(SubscriberJsonFields.SubscriberStatus.ACTIVE.getCode());
    }

    public void updateSubscriber(SubscriberJsonFields status) {
        try {
            // A status code that forCode rejects stores UNKNOWN instead, which makes isActive
            // false, and the subscriber id is then left as it was.
            final SubscriberJsonFields.SubscriberStatus subscriberStatus = SubscriberJsonFields.SubscriberStatus.forCode(status.status);
            preferences.putString(PrefKey.SUBSCRIBER_STATUS, subscriberStatus.getCode());
            super.setSubscriberId(status.subscriberId);
        } catch (IllegalArgumentException ex) {
            preferences.putString(PrefKey.SUBSCRIBER_STATUS, SubscriberJsonFields.SubscriberStatus.UNKNOWN.getCode());
            LOG.warn("updateSubscriber illegalArgument: {}", ex.getMessage());
        }
    }
}
