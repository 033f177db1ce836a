/*
 * Turns a step result from SetupWizard.performStep2 into the next screen. Success finishes setup
 * once no steps remain. A failure on an unsupported version defers to the auth manager, and any
 * other failure redisplays only for activation-link steps.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.common.config.SetupStepConfig;
import com.velledex.utilities.SimpleCallbackAPI;

import app.core.PrefKey;

public class PerformStepCallback implements SimpleCallbackAPI {
	public final SetupButtonClickListener listener;

	public PerformStepCallback(SetupButtonClickListener listener) {
		this.listener = listener;
	}

	public void onStepPerformed(Boolean result) {
		VpnSetupWizardActivity.LOGGER.warn("WIZ: performStep: {}", result);

		if (result) {
			if (listener.activity.setupWizard.isWizardComplete()) {
				listener.activity.setupComplete();
				return;
			}
		} else {
			if (!listener.activity.moboSharedPrefs.getBoolean(PrefKey.IS_SUPPORTED_VERSION)) {
				// unsupported version: hand over to the auth manager
				listener.activity.authManager.notifyChange(listener.activity);
				return;
			}

			if (!SetupStepConfig.SetupWizardStepAction.ACTIVATION_LINK.name().equals(listener.step.getAction())) {
				return;
			}
		}

		// Setting stepFailed stops the next rendering from auto-submitting the same activation
		// input again; a null parentStep redisplays the current step.
		if (!result) {
			listener.activity.stepFailed = true;
		}

		listener.activity.displayCurrentStep(listener.parentStep);
	}

	@Override
	public void callback(Object result) {
		onStepPerformed((Boolean) result);
	}
}
