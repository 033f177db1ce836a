/*
 * Prints a throwable's stack trace into an in-memory writer, flushes it, and returns the text as a
 * string.
 */
@file:JvmName("ExceptionCodeKt")

package com.valsaro.exceptionhandlersdk.exception

import java.io.PrintWriter
import java.io.StringWriter

internal fun Throwable.dumpStackTraceToString(): String {
    val stringWriter = StringWriter(256)
    val printWriter = PrintWriter(stringWriter, false)
    printStackTrace(printWriter)
    printWriter.flush()
    return stringWriter.toString()
}
