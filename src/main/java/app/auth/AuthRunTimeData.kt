package app.auth

import com.valsaro.commonssdk.models.RunTimeData
import com.valsaro.commonssdk.models.RunTimeVariables

/**
 * Context of one RAS agent call: client id, environment and transaction id (the SDK version and
 * the not-me/keep-me-login state come from the runtime variables, as in RunTimeData), plus the
 * extra request parameters of the call in progress. The agent sets those before a call and clears
 * them after it, so they never leak into the next request.
 */
class AuthRunTimeData(
    clientId: String,
    environment: String,
    transID: String,
    isMonoPackage: Boolean = false
) : RunTimeData(clientId, environment, transID, RunTimeVariables.getInstance().sdkVersion, isMonoPackage) {

    /** The extra request parameters of the current call (empty between calls). */
    var extraParams: Map<String, String> = emptyMap()
        private set

    fun setExtraParams(params: Map<String, String>) {
        extraParams = params
    }

    /** Forgets the current call's extra parameters. */
    fun clear() {
        extraParams = emptyMap()
    }
}
