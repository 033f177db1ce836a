package app.auth

import android.text.Editable
import android.text.TextWatcher
import com.valsaro.actions.ui.confirmation.AuthConfirmationFragment

/** The continue button is enabled once six digits are entered. */
internal class SixDigitCodeWatcher(private val fragment: AuthConfirmationFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        fragment.binding.confirmButton.isEnabled = s?.length == 6
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
