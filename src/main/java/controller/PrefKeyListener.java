package controller;

import com.google.common.eventbus.Subscribe;

import app.core.PrefChangedEvent;

/**
 * Listens on the event bus for changes of one preference, named by its stored key; changes of
 * other preferences are not passed on.
 */
public abstract class PrefKeyListener {
    private final String key;

    public PrefKeyListener(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Subscribe
    public void onPrefChangedEvent(PrefChangedEvent event) {
        if (key.equals(event.getKey())) {
            onPrefChanged(event);
        }
    }

    public abstract void onPrefChanged(PrefChangedEvent event);
}
