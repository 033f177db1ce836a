package more;

import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;

import app.core.PreferenceApi;

/** Presenter of the developer options screen, over the app's preferences (feature flags). */
public class DevOptionsPresenter extends ToolbarActivityPresenter {

    public DevOptionsPresenter(PreferenceApi featureFlags) {
        setFlags(featureFlags);
    }
}
