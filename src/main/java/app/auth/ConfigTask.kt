package app.auth

import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.RasPrefsData
import com.valsaro.ras.sdk.models.config.Config

/** Keeps the decoded feature configuration in the RAS prefs. */
class ConfigTask(runTimeData: AuthRunTimeData, datToken: String) : ConfigurationDataTaskBase(runTimeData, datToken) {
    override fun useConfig(config: Config, data: HashMap<String, Any?>) {
        RasPrefsData.getInstance().writeString(CONFIG_PREF, JsonUtils.gson.toJson(config.featureconfig))
    }
}
