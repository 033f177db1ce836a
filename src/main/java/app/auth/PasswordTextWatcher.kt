package app.auth

import android.text.Editable
import android.text.TextWatcher
import com.valsaro.profilesdk.changePassword.ui.ChangePasswordActivity

/**
 * Shared by the three password fields of the change password screen: Save is enabled only while all three hold text.
 */
internal class PasswordTextWatcher(private val activity: ChangePasswordActivity) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val binding = activity.binding
        binding.saveButton.isEnabled = !binding.currentPasswordInput.text.isNullOrBlank() &&
            !binding.newPasswordInput.text.isNullOrBlank() &&
            !binding.confirmPasswordInput.text.isNullOrBlank()
    }
}
