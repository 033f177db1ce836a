package app.auth

import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.ras.sdk.models.config.Config

/** Debug call: logs the decoded configuration and stores nothing. */
class DebugConfigTask(runTimeData: AuthRunTimeData, datToken: String) : ConfigurationDataTaskBase(runTimeData, datToken) {
    override fun useConfig(config: Config, data: HashMap<String, Any?>) {
        AsdkLog.d("RAS config (debug): " + JsonUtils.gson.toJson(config))
    }
}
