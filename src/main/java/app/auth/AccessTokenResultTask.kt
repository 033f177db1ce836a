package app.auth

import com.valsaro.commonssdk.Result
import com.valsaro.ras.sdk.AccessTokenResult
import com.valsaro.ras.sdk.RasPrefsData

/**
 * Saves the access token the request step got: for a not-me user only in the call's runtime data,
 * otherwise in the RAS prefs (token, session id and TTL, uuid, user id), as AuthCodeSaveTask does
 * for auth codes. Any other result is passed on unchanged.
 */
class AccessTokenResultTask(accessTokenTaskData: AuthRunTimeData) : TaskBase(accessTokenTaskData) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val tokenResult = (result as? Result.Success<*>)?.data as? AccessTokenResult ?: return result
        val token = tokenResult.accessToken
        if (runTimeData.isNotMeUser) {
            runTimeData.notMeSessionId = token.sso_session_id
            runTimeData.notMeSessionTtl = token.sso_session_ttl
            runTimeData.notMeUUID = token.uuid
        } else {
            val prefs = RasPrefsData.getInstance()
            prefs.writeString(RasPrefsData.ACCESS_TOKEN, token.toJsonString())
            token.sso_session_id?.let { prefs.writeString(RasPrefsData.SESSION_ID, it) }
            token.sso_session_ttl?.let { prefs.writeString(RasPrefsData.SESSION_TTL, it) }
            token.uuid?.let { prefs.writeString(RasPrefsData.UUID, it) }
            token.getUserId(runTimeData.isMsisdnOptional())?.let {
                prefs.writeString(RasPrefsData.ACCESS_TOKEN_USER_ID, it)
                prefs.writeString(RasPrefsData.USER_ID, it)
            }
        }
        return Result.Success(tokenResult)
    }
}
