package app.auth

import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.RasPrefsData
import com.valsaro.ras.sdk.models.config.Config

/** Keeps the decoded feature configuration and the signed feature_config token as received. */
class ConfigAllTask(runTimeData: AuthRunTimeData, datToken: String) : ConfigurationDataTaskBase(runTimeData, datToken) {
    override fun useConfig(config: Config, data: HashMap<String, Any?>) {
        val prefs = RasPrefsData.getInstance()
        prefs.writeString(CONFIG_PREF, JsonUtils.gson.toJson(config.featureconfig))
        prefs.writeString(FEATURE_CONFIG_PREF, config.feature_config)
    }
}
