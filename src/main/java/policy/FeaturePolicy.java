package policy;

import com.velledex.cacheengine.FeatureManager;

import app.core.FeatureType;
import app.core.PreferenceApi;
import app.events.EventLog;

/**
 * The event log's feature policy: events of a feature are logged while the feature is on.
 */
public class FeaturePolicy implements EventLog {
    private final PreferenceApi prefs;
    private final FeatureManager featureManager;

    public FeaturePolicy(PreferenceApi prefs, FeatureManager featureManager) {
        this.prefs = prefs;
        this.featureManager = featureManager;
    }

    /** Whether events of the feature are logged now. */
    public boolean isLogged(FeatureType feature) {
        return featureManager.isFeatureOn(feature);
    }
}
