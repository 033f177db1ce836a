package telemetry;

import java.util.Map;

import app.core.PreferenceApi;
import app.json.JsonParser;
import vpn.auth.EventBus2;

/**
 * Telemetry whose events are written as JSON and handed to the platform's sink (send). Nothing is
 * sent before init gave it the preferences and the JSON codec, nor while it is disabled.
 */
public abstract class ConfigurableProxyBase implements EventBus2 {
    protected PreferenceApi prefs;
    protected JsonParser jsonParser;
    private volatile boolean enabled = true;

    public void init(PreferenceApi prefs, JsonParser jsonParser) {
        this.prefs = prefs;
        this.jsonParser = jsonParser;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled && prefs != null && jsonParser != null;
    }

    @Override
    public void logEvent(String name, Map<String, ?> params) {
        if (!isEnabled()) {
            return;
        }
        send(name, params == null ? "{}" : jsonParser.toJson(params));
    }

    /** Hands one event, its parameters as a JSON object, to the platform. */
    protected abstract void send(String name, String jsonParams);
}
