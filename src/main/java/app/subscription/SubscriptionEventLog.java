package app.subscription;

import com.velledex.common.config.SetupStepConfig;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.SecuritySubType;

/**
 * The subscription flow's events as the program records them: each one is written to the app's
 * log.
 */
public class SubscriptionEventLog implements SubscriptionListener {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SubscriptionEventLog.class.getSimpleName());

    @Override
    public void onSetupStep(int id, SetupStepConfig setupStep) {
        LOG.info("setup step {}: {}", id, setupStep == null ? null : setupStep.getAction());
    }

    @Override
    public void onCancel() {
        LOG.info("cancelled");
    }

    @Override
    public void onSuccess(Boolean isSubscribed) {
        LOG.info("success, subscribed={}", isSubscribed);
    }

    @Override
    public void onAction(String actionType, String actionName, String ruleSetName) {
        LOG.info("action {} {} {}", actionType, actionName, ruleSetName);
    }

    @Override
    public void onEvent(String eventType, String message) {
        LOG.info("event {}: {}", eventType, message);
    }

    @Override
    public void onMessage(String message) {
        LOG.info("message {}", message);
    }

    @Override
    public void onTimedEvent(String message, String eventType, String message2, long l) {
        LOG.info("timed event {} {} {} {}", message, eventType, message2, l);
    }

    @Override
    public void onCount(String eventType, String message, int i) {
        LOG.info("count {}: {} ({})", eventType, message, i);
    }

    @Override
    public void onTrackingEvent(String eventType, String message) {
        LOG.info("tracking {}: {}", eventType, message);
    }

    @Override
    public void onError(String message) {
        LOG.warn("error {}", message);
    }

    @Override
    public void onSsid(String ssid) {
        LOG.info("ssid {}", ssid);
    }

    @Override
    public void onBssid(String bssid) {
        LOG.info("bssid {}", bssid);
    }

    @Override
    public void onDeviceState(SecuritySubType state) {
        LOG.info("device state {}", state);
    }

    @Override
    public void logAppOpen() {
        LOG.info("app opened");
    }
}
