/*
 * A base record for one session action; the route, messages, status (default "success") and
 * failure reason are transient fields, which Gson skips by default.
 */
package com.valsaro.remreporting

import androidx.annotation.Keep

@Keep
abstract class SessionActionData(
    val actionName: String? = null,
    val actionStartTime: String? = null,
    @Transient open var apiRoute: String? = null,
    @Transient var systemMessage: String? = null,
    @Transient var userMessage: String? = null,
    @Transient open var status: String = "success",
    @Transient var failureReason: String? = null
) {
    open fun prepareReport() {}
}
