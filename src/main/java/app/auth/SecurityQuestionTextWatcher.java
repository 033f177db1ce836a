/*
 * TextWatcher that asks the security question fragment to refresh its button state after every
 * text edit.
 */
package app.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.valsaro.actions.ui.securityquestion.SecurityQuestionFragment;

public final class SecurityQuestionTextWatcher implements TextWatcher {
    public final SecurityQuestionFragment fragment;

    public SecurityQuestionTextWatcher(SecurityQuestionFragment securityQuestionFragment) {
        this.fragment = securityQuestionFragment;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        // Runs after the edit is applied, so the state is computed from the new text.
        SecurityQuestionFragment.updateButtonState(this.fragment);
    }

    /**
     * Nothing is done before or during edits; only the final text matters.
     */
    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
