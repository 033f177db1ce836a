package app.auth;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.valsaro.pushhandlersdk.view.PinActivity;

/** While the PIN is typed: the old error text goes, and the verify button works only with a PIN. */
public final class PinTextWatcher implements TextWatcher {
    public final PinActivity activity;

    public PinTextWatcher(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        activity.binding.errorText.setText("");
        activity.binding.resendButton.setEnabled(!TextUtils.isEmpty(editable));
    }
}
