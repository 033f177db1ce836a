package app.auth;

import android.view.View;

import com.valsaro.pushhandlersdk.view.PinActivity;

/** A tap outside the PIN field closes the keyboard and takes the focus off the field. */
public final class PinResendListener implements View.OnClickListener {
    public final PinActivity activity;

    public PinResendListener(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.hideSoftKeyboard(view);
        activity.binding.pinInput.clearFocus();
    }
}
