/*
 * Accepts an auth code string and discards it without side effects.
 */
package com.valsaro.pushhandlersdk.viewmodel

internal object BasAuthCodeNoOpCallback : Function1<String, Unit> {
    override fun invoke(authCode: String) { /* no-op */ }
}
