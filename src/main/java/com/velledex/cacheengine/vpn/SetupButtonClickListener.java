/*
 * Handles the main button of one wizard step: it copies the step's input field views into the
 * SetupWizard and runs the step. PerformStepCallback receives the result and uses the stored
 * parentStep to decide what to redisplay.
 */
package com.velledex.cacheengine.vpn;

import android.view.View;

import com.velledex.cacheengine.UIHelper;
import com.velledex.common.config.SetupStepConfig;

public class SetupButtonClickListener implements View.OnClickListener {
	public final VpnSetupWizardActivity activity;
	public final SetupStepConfig step;
	public final SetupStepConfig parentStep;

	public SetupButtonClickListener(VpnSetupWizardActivity activity, SetupStepConfig step, SetupStepConfig parentStep) {
		this.activity = activity;
		this.step = step;
		this.parentStep = parentStep;
	}

	@Override
	public void onClick(View button) {
		VpnSetupWizardActivity.LOGGER.warn("WIZ: setup button clicked (normal)");

		// On activation-link steps the keyboard is hidden and focus moves to the button before the
		// input is read.
		if (step.getStepAction() == SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK) {
			UIHelper.hideKeyboard(activity);
			button.requestFocus();
		}
		activity.setupWizard.setInputFields2(step, activity.inputFields);
		activity.setupWizard.performStep2(step, new PerformStepCallback(this));
	}
}
