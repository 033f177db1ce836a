/*
 * Reacts to taps on the PIN view by focusing the PIN input, hiding the help icon and setting new
 * margins on the close icon and error text through the activity's setViewMargins.
 */
package app.auth;

import android.view.View;

import com.valsaro.pushhandlersdk.view.PinActivity;

/**
 * listener class for the pin view
 */
public final class PinViewClickListener
        implements View.OnClickListener {
    public final PinActivity activity;

    public PinViewClickListener(PinActivity pinActivity) {
        this.activity = pinActivity;
    }

    @Override
    public final void onClick(View view) {
        activity.binding.pinInput.requestFocus();
        activity.binding.helpIcon.setVisibility(View.GONE);
        activity.setViewMargins(activity.binding.closeIcon, 0, 35, 0, 50);
        activity.setViewMargins(activity.binding.errorText, 0, 10, 0, 20);
    }
}
