package filelog

import com.valsaro.exceptionhandlersdk.utils.AsdkFileLogger

/**
 * One entry of AsdkFileLogger's write queue: the logger that handles it and the text, which is
 * either a line to append or one of the logger's control strings (flush, delete, terminate).
 */
class LogTask(owner: AsdkFileLogger) {
    var logger: AsdkFileLogger? = owner
    var message: String? = null
}
