package app.auth

import com.valsaro.ras.sdk.NoResult
import com.valsaro.ras.sdk.RasResult

/**
 * A RAS step that only works on stored state (no request of its own): a [BaseTask] whose default
 * result is [NoResult].
 */
abstract class TaskBase(runTimeData: AuthRunTimeData) : BaseTask<RasResult>(NoResult(), runTimeData)
