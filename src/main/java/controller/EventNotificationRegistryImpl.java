package controller;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.problemreport.NotificationChannels;

/**
 * The broadcast actions other apps registered for the app's event notifications (blocked
 * traffic, restricted SIM), kept in the preference EVENT_NOTIFICATION_LISTENERS.
 */
public class EventNotificationRegistryImpl implements NotificationChannels {
    private final PreferenceApi prefs;

    public EventNotificationRegistryImpl(PreferenceApi prefs) {
        this.prefs = prefs;
    }

    @Override
    public Set<String> getActions() {
        Set<String> actions = prefs.getStringSet(PrefKey.EVENT_NOTIFICATION_LISTENERS);
        // a copy, so a caller iterating it is not affected by a later registration
        return actions == null ? Collections.<String>emptySet() : new HashSet<>(actions);
    }
}
