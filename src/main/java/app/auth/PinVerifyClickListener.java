/*
 * Click listener for the verify PIN button. It sends a "VerifyMyPin" button click event for the
 * activity's page, then asks the view model to verify the text currently in the PIN input.
 */
package app.auth;

import android.view.View;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pushhandlersdk.view.PinActivity;

public final class PinVerifyClickListener implements View.OnClickListener {
    public final PinActivity activity;

    public PinVerifyClickListener(PinActivity pinActivity) {
        this.activity = pinActivity;
    }

    @Override
    public final void onClick(View view) {
        try {
			TmoAnalytics.buttonClickEvent("VerifyMyPin", "page", this.activity.pageName).componentId(PinVerifyClickListener.class.getName()).build();
			this.activity.viewModel.verifyPin(this.activity.binding.pinInput.getText().toString());
		} catch (ASDKException e) {
			// An ASDKException thrown in the try block is printed and not rethrown.
			e.printStackTrace();
		}
	}
}
