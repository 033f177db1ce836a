package tracking

import com.valsaro.exceptionhandlersdk.utils.AsdkLog

/**
 * Runs TmoCallables for their AsdkOperations and keeps the names of those running. A check whose
 * callable asks to prevent duplicates is refused (added stays false) while another operation of the
 * same name runs; otherwise its callable is called on the subscribing thread, the result (if any)
 * is emitted and the operation completed, or the failure is emitted as the error.
 */
object DuplicateOperationTracker {

    private val running = mutableMapOf<String, Int>()

    fun register(check: DuplicateOperationCheck) {
        val key = check.name ?: ""
        synchronized(running) {
            if (check.preventDuplicates && (running[key] ?: 0) > 0) {
                AsdkLog.d("Duplicate operation refused: ${check.describe()}")
                check.added = false
                return
            }
            running[key] = (running[key] ?: 0) + 1
            check.added = true
        }
        val emitter = check.operation
        try {
            val result = check.callable?.call()
            if (emitter != null && !emitter.isDisposed) {
                if (result != null) emitter.onNext(result)
                emitter.onComplete()
            }
        } catch (e: Throwable) {
            if (emitter != null && !emitter.isDisposed) emitter.onError(e)
        } finally {
            synchronized(running) {
                val left = (running[key] ?: 1) - 1
                if (left <= 0) running.remove(key) else running[key] = left
            }
        }
    }
}
