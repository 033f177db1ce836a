/*
 * Holds one nullable string; @Keep stops code shrinking from removing the class.
 */
package com.valsaro.datsdk.dat.model

import androidx.annotation.Keep

@Keep
data class Security(val serverPublicKey: String?)
