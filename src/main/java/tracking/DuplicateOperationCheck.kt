package tracking

import com.valsaro.networkhandler.TmoCallable

import operations.BioRequestCallback

/**
 * One run of a TmoCallable as an AsdkOperation: the callable, the emitter its result goes to, and
 * whether DuplicateOperationTracker accepted it (added) or refused it as a duplicate of a running
 * operation with the same name.
 */
class DuplicateOperationCheck {
    var callable: TmoCallable<*>? = null
    var preventDuplicates: Boolean = false
    var name: String? = null
    var operation: BioRequestCallback? = null

    var added: Boolean = false
        internal set

    fun describe(): String = "name=$name preventDuplicates=$preventDuplicates"
}
