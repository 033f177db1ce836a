package app.auth

import com.valsaro.commonssdk.Result
import com.valsaro.ras.sdk.RasResult
import com.valsaro.remreporting.RemTask

/**
 * Last step of a chain: hands the previous step's [RasResult] on as the operation's result, with
 * the session actions the chain recorded. Errors pass through unchanged; anything else becomes
 * the default result.
 */
class ResultTask(runTimeData: AuthRunTimeData) : TaskBase(runTimeData) {

    override suspend fun runTask(data: HashMap<String, Any?>, result: Result<*>?): Any? {
        return when (result) {
            is Result.Success<*> -> {
                val rasResult = result.data as? RasResult ?: defaultResult
                rasResult.addSessionActions(RemTask.getSessionActions(data))
                Result.Success(rasResult)
            }
            is Result.Error<*>, is Result.ExceptionError -> result
            else -> Result.Success(defaultResult)
        }
    }
}
