/*
 * Click callback whose invoke has no effect, usable where a handler is required.
 */
package com.valsaro.nalactivitysdk.view

object ClickableTextOnClick : () -> Unit {
	override fun invoke() {
	}
}
