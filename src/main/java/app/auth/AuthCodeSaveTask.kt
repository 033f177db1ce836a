/*
 * Stores the auth code result that AuthCodeTask left in the shared operation map under
 * AUTH_CODE_RESPONSE. For a not-me user, the session id, TTL, UUID and user id go only into the
 * in-memory run-time data. For any other user, they are written to the RAS preferences together
 * with the code's JSON form. The same AuthCodeResult is returned as a Success whatever was stored.
 * Nothing is stored when the result carries no auth code.
 */
package app.auth

import com.valsaro.commonssdk.Result
import com.valsaro.ras.sdk.AuthCodeResult
import com.valsaro.ras.sdk.RasPrefsData

class AuthCodeSaveTask(runTimeData: AuthRunTimeData) : TaskBase(runTimeData) {

    override suspend fun runTask(opData: HashMap<String, Any?>, resultObj: Result<*>?): Any? {
        // The cast throws if the key is missing or holds another type, so this task must run after
        // AuthCodeTask has filled opData.
        val authCodeResult = opData["AUTH_CODE_RESPONSE"] as AuthCodeResult
        val authCode = authCodeResult.authCode
        if (null != authCode) {
            if (runTimeData.isNotMeUser) {
                val authResponse = authCode.getAuthCode()
                // A nested auth code response takes priority. Without one, the same four fields
                // are read from the outer auth code.
                if (authResponse != null) {
                    runTimeData.notMeSessionId = authResponse.sso_session_id
                    runTimeData.notMeSessionTtl = authResponse.sso_session_ttl
                    runTimeData.notMeUUID = authCode.UUID
                    runTimeData.notMeUserId = authResponse.user_id
                } else {
                    runTimeData.notMeSessionId = authCode.sso_session_id
                    runTimeData.notMeSessionTtl = authCode.sso_session_ttl
                    runTimeData.notMeUUID = authCode.UUID
                    runTimeData.notMeUserId = authCode.user_id
                }
            } else {

                val prefsData = RasPrefsData.getInstance()
                val ignoreMsisdn = runTimeData.isMsisdnOptional()
                val userIdVal = authCode.getUserId(ignoreMsisdn)
                // When MSISDN is optional, the resolved id is saved. Otherwise a resolved id
                // leaves this key untouched. The raw user_id is saved only when no id resolved and
                // user_id is non-empty.
                if (userIdVal != null) {
                    if (ignoreMsisdn)
                        prefsData.writeString("com.valsaro.auth_code.userId", userIdVal)
                } else if (!authCode.user_id.isNullOrEmpty()) {
                    prefsData.writeString("com.valsaro.auth_code.userId", authCode.user_id)
                }

                val storeOnly = runTimeData.isMsisdnOptional()

                val rejson = authCode.toJsonString()
                rejson?.let {
                    prefsData.writeString(
                            "com.valsaro.rassdk.authcode", it
                    )
                }

                authCode.sso_session_id.let {
                    prefsData.writeString(
                            "com.valsaro.rassdk_session_id", authCode.sso_session_id
                    )
                }

                authCode.sso_session_ttl.let {
                    prefsData.writeString(
                            "com.valsaro.rassdk_session_ttl", authCode.sso_session_ttl
                    )
                }
                prefsData.writeString("com.valsaro.uuid", authCode.UUID)
                // storeOnly holds the same flag as ignoreMsisdn, so this resolves the same id as
                // above and stores it under a second key when it is non-null.
                val optionalUserId = authCode.getUserId(storeOnly)
                if (optionalUserId != null) {
                    prefsData.writeString("com.valsaro.userId", optionalUserId)
                }
            }
        }
        return Result.Success(authCodeResult)
    }
}
