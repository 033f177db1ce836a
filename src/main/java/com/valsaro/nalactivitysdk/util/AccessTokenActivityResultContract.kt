/*
 * Launches NALActivity for an access-token login and turns its result into an AccessTokenOutput.
 * createIntent fills in default OAuth parameters and updates the shared RunTimeVariables
 * (language, keep-me-login, cookie deletion). It then clears expired sessions, fills the UserInfo
 * singleton and packs everything into the intent extras with a request code that depends on the
 * input. parseResult returns the activity's own output on RESULT_OK and otherwise builds a failed
 * one.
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
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler
import com.valsaro.nalactivitysdk.NALActivity
import com.valsaro.nalactivitysdk.models.AccessTokenInput
import com.valsaro.nalactivitysdk.models.AccessTokenOutput
import com.valsaro.ras.model.UserInfo
import com.valsaro.ras.utils.RasPrefs
import com.valsaro.ras.utils.Utility

class AccessTokenActivityResultContract : ActivityResultContract<AccessTokenInput, AccessTokenOutput>() {

    /**
     * Text for the failure that parseResult builds when the activity does not finish with
     * RESULT_OK.
     */
    val USER_TAG = "User closed UI"
    override fun createIntent(context: Context, input: AccessTokenInput): Intent {

        val intent = Intent(context, NALActivity::class.java)

        // The map must be a HashMap or null. A HashMap is used as is, so the keys added below also
        // land in the caller's map; null starts an empty map.
        val oAuthParams = input.oAuthParams as HashMap<String, String?>? ?: HashMap()
        val language = oAuthParams["language"]
        if (language != null) {
            // Any value other than "en", for example "fr", selects Spanish. If the key is absent,
            // the stored language is left as it was.
            val appLocale = if (language == "en") AppLocale.ENGLISH else AppLocale.SPANISH
            RunTimeVariables.getInstance().language = appLocale.id
        }
        // redirect_uri is filled only when absent, but display is always overwritten with "sdk".
        if (!oAuthParams.containsKey("redirect_uri"))
            oAuthParams.put("redirect_uri", "https://localhost")
        oAuthParams.put("display", "sdk")

        val instance = RunTimeVariables.getInstance()
        val userInfo = UserInfo
            .getInstance(context)
        // Both checks are read once, before any clearing below, so every later branch uses the
        // state from before the clear.
        val isNotMeSessionValid = Utility.isNotMeSessionValid()
        val isSessionValid: Boolean = Utility.isSessionValid(context)

        // A not-me user whose not-me session has expired loses that user and the session, if a TTL
        // is stored, and keep-me-login is switched off. The else branch does the same for a
        // primary user whose own session has expired.
        if (instance
                .isNotMeUser && !isNotMeSessionValid
        ) {
            Utility.clearNotMeUser()
            if (!Utility.isSessionTtlEmpty(context))
                Utility.clearSession()
            RunTimeVariables.getInstance()
                .isKeepMeLogin = false
        } else if (!instance
                .isNotMeUser && !isSessionValid
        ) {
            if (!Utility.isSessionTtlEmpty(context))
                Utility.clearSession()
            RunTimeVariables.getInstance()
                .isKeepMeLogin = false
        }

        if (instance
                .isNotMeUser
        ) {
            // A valid not-me session uses the not-me id. Otherwise the stored user id is used, and
            // isPrimaryUser is true exactly when the not-me session is invalid.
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
            // A primary user always gets the stored user id with isPrimaryUser true.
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
        // Checked first, so a non-empty second-factor type wins over isForce2fa and overwrites any
        // acr_values the caller passed.
        if (!input.tmoIdSecondFactorAuthType.isNullOrEmpty()) {
            oAuthParams["acr_values"] = input.tmoIdSecondFactorAuthType!!
            RunTimeVariables.getInstance().isShouldDeleteCookies = false
            // explicit (second factor) authentication request
            bundle.putInt("activity_contract_request", 3456)
        } else if (input.isForce2fa) {
            // Forcing 2FA without acr_values reports MISSING_INPUT through the exception handler.
            // The cookie flag and code 3456 still follow.
            if (!oAuthParams.containsKey("acr_values"))
                ExceptionHandler.getInstance()
                    .handleCustomException(ExceptionCode.MISSING_INPUT, "ACR value is missing in the oauthParams")
            RunTimeVariables.getInstance().isShouldDeleteCookies = false
            bundle.putInt("activity_contract_request", 3456)
        } else
            // implicit authentication request
            bundle.putInt("activity_contract_request", 4567)

        // IS_AUTHCODE false tells NALActivity this is the token flow. The auth-code contract sets
        // it to true.
        bundle.putSerializable("OAUTH_PARAMS", oAuthParams)
        bundle.putBoolean("IS_AUTHCODE", false)
        bundle.putBoolean("IS_FALLBACK_LOGIN", false)
        bundle.putParcelable("USER_INFO_KEY", userInfo)
        bundle.putParcelable("CUSTOM_NAL_VIEW_KEY", input.nalView)

        intent.putExtras(bundle)

        return intent
    }

    override fun parseResult(resultCode: Int, intent: Intent?): AccessTokenOutput {
        if (resultCode == RESULT_OK) {
            // On RESULT_OK the activity must supply an AccessTokenOutput under
            // INTENT_RESULT_DATA_KEY. A null intent or a missing extra throws a
            // NullPointerException from !!.
            return intent?.getParcelableExtra<AccessTokenOutput>("INTENT_RESULT_DATA_KEY")!!
        }
        // On a new output accessTokenResponse is null, so the failure reaches the caller through
        // isSuccess false and the exception carrying USER_TAG.
        return AccessTokenOutput().apply {
            isSuccess = false
            accessTokenResponse?.apply {
                errorDescription = USER_TAG
            }
            accessTokenResponse?.apply {
                errorMessage = USER_TAG
            }
            exception = ASDKException(USER_TAG)
        }
    }
}
