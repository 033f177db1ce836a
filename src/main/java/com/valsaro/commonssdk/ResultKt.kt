/*
 * Helpers that read a Result, where only Success counts as having data.
 */
@file:JvmName("ResultKt")

package com.valsaro.commonssdk

fun <T> Result<T>.getData(): T? {
    return if (this is Result.Success) data else null
}

fun Result<*>.getSucceeded(): Boolean {
    return this is Result.Success<*> && data != null
}

fun <T> Result<T>.successOr(fallback: T): T {
    // A Success holding null also yields the fallback.
    return (this as? Result.Success<T>)?.data ?: fallback
}
