package settings;

import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;

/** Presenter of a feature's settings screen: a toolbar screen with the branding's colours and buttons. */
public class FeatureSettingsPresenter extends ToolbarActivityPresenter {
}
