/*
 * Runnable that hides the PinActivity's help and PIN icons and empties its resend and error texts.
 * It then finishes the activity, after the views have been reset.
 */
package app.auth;

import android.view.View;

import com.valsaro.pushhandlersdk.view.PinActivity;

public final class PinScreenResetRunnable implements Runnable {
    public final PinActivity activity;

    public PinScreenResetRunnable(PinActivity pinActivity) {
        this.activity = pinActivity;
    }

    @Override
    public final void run() {
        this.activity.binding.helpIcon.setVisibility(View.GONE);
        this.activity.binding.pinIcon.setVisibility(View.GONE);
        this.activity.binding.resendText.setText("");
        this.activity.binding.errorText.setText("");
        this.activity.finish();
    }
}
