/*
 * Fills radio buttons and text views with a masked description of where a verification code will
 * go. A phone number shows only its last three digits. An email shows its first two characters and
 * everything from the @ onward.
 */
package app.auth

import android.widget.RadioButton
import android.widget.TextView
import com.valsaro.actions.domain.model.AuthSelectionItem
import com.velledex.cacheengine.R

internal object AuthSelectionBinder {

    fun bindRadioLabel(radio: RadioButton, item: AuthSelectionItem) {
        val res = radio.context.resources
        val value = item.value
        when (item.type) {
            "msisdn" -> radio.text =
                    res.getString(R.string.asdk_text_code_to) + " (***)***_*" + value.takeLast(3)
            "email" -> {
                val head = value.take(2)
                val atRemote = value.substring(value.indexOf('@'))
                radio.text =
                        res.getString(R.string.asdk_email_code_to) + head + "*****" + atRemote
            }
            else -> radio.text =
                    res.getString(R.string.asdk_answer_security_qsn)
        }
    }

    fun bindSentCodeText(text: TextView, item: AuthSelectionItem) {
        val res = text.context.resources
        val value = item.value
        // Any type other than msisdn is treated as an email here, whereas bindRadioLabel falls
        // back to the security question text.
        text.text = if (item.type == "msisdn") {
            res.getString(R.string.asdk_sent_code_by_sms) + " (***)***_*" + value.takeLast(3)
        } else {
            val head = value.take(2)
            val atRemote = value.substring(value.indexOf('@'))
            res.getString(R.string.asdk_sent_code_by_email) + head + "*****" + atRemote
        }
    }
}
