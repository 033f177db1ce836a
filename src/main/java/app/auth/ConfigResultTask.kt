package app.auth

import com.valsaro.commonssdk.Result
import com.valsaro.ras.sdk.RasAgentInternal
import com.valsaro.ras.sdk.models.config.Config
import com.valsaro.remreporting.RemTask

/** Ends the config call with the decoded [Config] as a ConfigResult. */
class ConfigResultTask(runTimeData: AuthRunTimeData) : TaskBase(runTimeData) {
    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        val config = data[ConfigurationDataTaskBase.CONFIG] as? Config
            ?: return Result.ExceptionError(IllegalStateException("No config decoded"))
        val configResult = RasAgentInternal.ConfigResult(config)
        configResult.addSessionActions(RemTask.getSessionActions(data))
        return Result.Success(configResult)
    }
}
