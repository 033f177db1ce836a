package callbacks;

import app.core.FeatureType;

/**
 * What the home page tells the main screen (MainMoboActivity): a feature card was tapped, or a card
 * took the focus (keyboard or D-pad navigation).
 */
public interface MainListener {

    void onFeatureClicked(FeatureType feature, boolean isFeatureSelected);

    void onFeatureRequestFocus(FeatureType feature, boolean isFeatureSelected);
}
