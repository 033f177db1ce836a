package app.auth;

import android.view.View;

import com.valsaro.pushhandlersdk.view.PinActivity;

/** Puts the focus in the PIN field (the screen then makes room for the keyboard). */
public final class PinFocusClickListener implements View.OnClickListener {
    public final PinActivity activity;

    public PinFocusClickListener(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.binding.pinInput.requestFocus();
    }
}
