package app.auth

import com.valsaro.ras.sdk.RasResult
import com.valsaro.remreporting.RemTask

/**
 * A step of a RAS agent operation: a REM-reporting task (initRemAction/updateRemAction record its
 * network call) that works on one call's [runTimeData]. [defaultResult] is the result the step
 * stands for when it has nothing else to hand on; T is the result type of the step's chain.
 */
abstract class BaseTask<T>(
    val defaultResult: RasResult,
    val runTimeData: AuthRunTimeData
) : RemTask()
