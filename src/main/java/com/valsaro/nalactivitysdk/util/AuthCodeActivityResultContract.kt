/*
 * Launches NALActivity for an auth-code login and turns its result into an AuthCodeOutput. The
 * session clearing and UserInfo setup match the access-token contract. Here display defaults to
 * "app" only when absent, there is no second-factor handling, and the request code is always 2345
 * with IS_AUTHCODE true. parseResult returns the activity's output on RESULT_OK and otherwise a
 * failed one.
 */
package com.valsaro.nalactivitysdk.util

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.commonssdk.utils.AppLocale
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.nalactivitysdk.NALActivity
import com.valsaro.nalactivitysdk.models.AuthCodeInput
import com.valsaro.nalactivitysdk.models.AuthCodeOutput
import com.valsaro.ras.model.UserInfo
import com.valsaro.ras.utils.RasPrefs
import com.valsaro.ras.utils.Utility

class AuthCodeActivityResultContract : ActivityResultContract<AuthCodeInput, AuthCodeOutput>() {
    /**
     * Message used in the failed output when the activity does not return RESULT_OK.
     */
    val USER_TAG = "User closed UI"
    override fun createIntent(context: Context, input: AuthCodeInput): Intent {

        val intent = Intent(context, NALActivity::class.java)

        // The map must be a HashMap or null. A HashMap is changed in place, so the defaults added
        // below become visible to the caller; null starts an empty map.
        val oAuthParams = input.oAuthParams as HashMap<String, String?>? ?: HashMap()
        val language = oAuthParams["language"]
        if (language != null) {
            // Only "en" gives English; any other value gives Spanish. A missing key leaves the
            // language unchanged.
            val appLocale = if (language == "en") AppLocale.ENGLISH else AppLocale.SPANISH
            RunTimeVariables.getInstance().language = appLocale.id
        }
        if (!oAuthParams.containsKey("redirect_uri"))
            oAuthParams.put("redirect_uri", "https://localhost")
        // Unlike the access-token contract, a caller's own display value is kept.
        if (!oAuthParams.containsKey("display"))
            oAuthParams.put("display", "app")

        val instance = RunTimeVariables.getInstance()
        val userInfo = UserInfo
            .getInstance(context)
        // Both validity checks are taken before any clearing, so later branches see the earlier
        // state.
        val isNotMeSessionValid = Utility.isNotMeSessionValid()
        val isSessionValid: Boolean = Utility.isSessionValid(context)

        // An expired not-me session removes the not-me user and, when a TTL is stored, the
        // session, then switches off keep-me-login. A primary user with an invalid session gets
        // the same session clearing.
        if (instance
                .isNotMeUser && !isNotMeSessionValid
        ) {
            Utility.clearNotMeUser()
            if (!Utility.isSessionTtlEmpty(context))
                Utility.clearSession()
            instance
                .isKeepMeLogin = false
        } else if (!instance
                .isNotMeUser && !isSessionValid
        ) {
            if (!Utility.isSessionTtlEmpty(context))
                Utility.clearSession()
            instance
                .isKeepMeLogin = false
        }

        if (instance
                .isNotMeUser
        ) {
            // With a valid not-me session the not-me id is used and isPrimaryUser is false.
            // Otherwise the stored id is used with isPrimaryUser true.
            if (isNotMeSessionValid)
                userInfo.userId(instance.notMeUserId)
            else userInfo.userId(
                RasPrefs.instance
                    .readString("com.valsaro.userId")
            )
            userInfo.bioUpdateEmail(false).clientId(
                RunTimeVariables
                    .getInstance().clientId
            ).isPrimaryUser(!isNotMeSessionValid).transId(
                instance
                    .transId
            )
        } else {
            userInfo.bioUpdateEmail(false).clientId(
                RunTimeVariables
                    .getInstance().clientId
            ).isPrimaryUser(true).userId(
                RasPrefs.instance
                    .readString("com.valsaro.userId")
            ).transId(
                instance
                    .transId
            )
        }

        val bundle = Bundle()
        bundle.putSerializable("OAUTH_PARAMS", oAuthParams)
        // IS_AUTHCODE true tells NALActivity to run the auth-code flow.
        bundle.putBoolean("IS_AUTHCODE", true)
        // auth code request
        bundle.putInt("activity_contract_request", 2345)
        bundle.putBoolean("IS_FALLBACK_LOGIN", false)
        bundle.putParcelable("USER_INFO_KEY", userInfo)
        bundle.putParcelable("CUSTOM_NAL_VIEW_KEY", input.nalView)

        intent.putExtras(bundle)

        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): AuthCodeOutput {
        if (resultCode == RESULT_OK) {
            // RESULT_OK requires an AuthCodeOutput extra under INTENT_RESULT_DATA_KEY. If it is
            // absent or the intent is null, !! throws.
            return intent?.getParcelableExtra<AuthCodeOutput>("INTENT_RESULT_DATA_KEY")!!
        }
        // authCodeResponse starts null here, so the failure shows only through isSuccess false and
        // the USER_TAG exception.
        return AuthCodeOutput().apply {
            isSuccess = false
            authCodeResponse?.apply {
                errorDescription = USER_TAG
            }
            authCodeResponse?.apply {
                errorMessage = USER_TAG
            }
            exception = ASDKException(USER_TAG)
        }
    }

}
