/*
 * Event carrying an operation name and a status text, as emitted by Processor.
 */
package com.valsaro.commonssdk

import androidx.annotation.Keep

@Keep
data class StatusMessage(
    val name: String,
    val msg: String
) : Event() {
    override fun toString(): String {
        return "Name: $name - msg: $msg"
    }
}
