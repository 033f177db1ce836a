/*
 * Wraps an Exception as a RasResult, separate from the code-and-text FailedResult.
 */
package com.valsaro.ras.sdk

import androidx.annotation.Keep

@Keep
class RasExceptionResult(val ex: Exception): RasResult()
