package client;

import com.google.common.eventbus.Subscribe;

import app.core.ConfigHolder;

/**
 * Receives each new YAML configuration posted on the event bus (CachedPrefStore posts a
 * ConfigHolder when the configuration is reloaded). Register an instance on the bus; the
 * subclass says what to re-apply.
 */
public abstract class ConfigChangeListener {

    @Subscribe
    public void onConfigEvent(ConfigHolder holder) {
        onConfigChanged(holder);
    }

    /** The holder carries the configuration now in force. */
    public abstract void onConfigChanged(ConfigHolder holder);
}
