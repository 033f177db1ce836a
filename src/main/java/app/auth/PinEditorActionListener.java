package app.auth;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.valsaro.pushhandlersdk.view.PinActivity;

/** The keyboard's done action closes the keyboard and verifies the PIN, as the verify button does. */
public final class PinEditorActionListener implements TextView.OnEditorActionListener {
    public final PinActivity activity;

    public PinEditorActionListener(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE) {
            return false;
        }
        activity.hideSoftKeyboard(view);
        activity.binding.resendButton.performClick();
        return true;
    }
}
