package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.app.main.base.ToolbarActivityView;

/** The setup wizard screen as its presenter and step handlers see it. */
public interface SetupWizardView extends ToolbarActivityView {

    /** The wizard the screen runs (its steps, inputs and purchases). */
    SetupWizard getSetupWizard();
}
