package app.auth

import com.valsaro.commonssdk.Result
import com.valsaro.commonssdk.jwt.JwtUtils
import com.valsaro.commonssdk.utils.JsonUtils
import com.valsaro.ras.sdk.NoResult
import com.valsaro.ras.sdk.RasResult
import com.valsaro.ras.sdk.models.config.Config
import com.valsaro.ras.sdk.models.config.ConfigResponse
import com.valsaro.ras.sdk.tasks.ConfigRequestTask

/**
 * Step after ConfigRequestTask: reads the config service answer it stored, decodes the payload of
 * its feature_config JWT into a [Config] (kept under [CONFIG] for ConfigResultTask) and hands it
 * to [useConfig]. A missing or unreadable answer fails the step.
 */
abstract class ConfigurationDataTaskBase(runTimeData: AuthRunTimeData, val datToken: String) :
    BaseTask<RasResult>(NoResult(), runTimeData) {

    abstract fun useConfig(config: Config, data: HashMap<String, Any?>)

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val response = data[ConfigRequestTask.CONFIG_RESPONSE] as? ConfigResponse
            ?: return Result.ExceptionError(IllegalStateException("No config service response"))
        return try {
            val payload = JwtUtils.splitJwtSegments(response.feature_config).second
            val config = JsonUtils.gson.fromJson(payload, Config::class.java)
            config.feature_config = response.feature_config
            data[CONFIG] = config
            useConfig(config, data)
            Result.Success(config)
        } catch (e: Exception) {
            Result.ExceptionError(e)
        }
    }

    companion object {
        const val CONFIG = "RAS_CONFIG"
        const val CONFIG_PREF = "com.valsaro.rassdk.config"
        const val FEATURE_CONFIG_PREF = "com.valsaro.rassdk.feature_config"
    }
}
