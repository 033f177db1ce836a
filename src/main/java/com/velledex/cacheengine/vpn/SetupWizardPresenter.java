package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.app.main.base.ToolbarActivityPresenter;

/**
 * Presenter of the setup wizard screen: its toolbar's colours and buttons come from the branding
 * like every toolbar screen's (the screen itself hides menu, info and settings); the steps are run
 * by the screen's SetupWizard.
 */
public class SetupWizardPresenter extends ToolbarActivityPresenter {
}
