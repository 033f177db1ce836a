/*
 * Defines the SDK's base error, which carries a string code with its message and cause and can
 * render all three, plus the stack trace, as one text report. The public constructor stores the
 * values as given. The internal constructors use TMO_UNKNOWN_ERROR's code unless they are given a
 * non-null code, and they turn a null message into an empty string.
 */
package com.valsaro.exceptionhandlersdk.exception

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.PrintWriter
import java.io.StringWriter

/**
 * This class provides basic structure of error.
 */
@Keep
open class ASDKException :Exception {

    val code: String
   override var message: String? = null

    /**
     * Reads causeValue rather than Throwable's own field, which super() leaves unset, so
     * printStackTrace still prints the supplied cause.
     */
    override val cause: Throwable?
    get() {
        return causeValue
    }

    @SerializedName("Cause")
    private val causeValue: Throwable?

    constructor(code: String, message: String?, cause: Throwable?) : super() {
        this.code = code
        this.message = message
        this.causeValue = cause
    }

    internal constructor(message: String?) : this(ExceptionCode.TMO_UNKNOWN_ERROR.errorCode, message ?: "", null)
    internal constructor(code: String?, message: String?) : this(code?:ExceptionCode.TMO_UNKNOWN_ERROR.errorCode, message?:"", null)
    internal constructor(message: String?, cause: Throwable?) : this(ExceptionCode.TMO_UNKNOWN_ERROR.errorCode, message
        ?: "", cause)
    internal constructor(cause: Throwable?) : this(ExceptionCode.TMO_UNKNOWN_ERROR.errorCode, "ASDK detected unexpected error", cause)

   val exception:String get() = """
           Error Code = $code 
           Error Description = ${message}
           Exception = ${getStacktrace(this)}
           """.trimIndent()

    fun getStacktrace(throwable: Throwable): String {
        val stringWriter = StringWriter()
        throwable.printStackTrace(PrintWriter(stringWriter))
        return stringWriter.toString()
    }
}
