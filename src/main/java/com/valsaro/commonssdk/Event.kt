package com.valsaro.commonssdk

import androidx.annotation.Keep

/**
 * Base of every result the SDK's operations and tasks send through their channels and flows
 * (StatusMessage, DatResponse, NetworkAuthResponse, RasResult).
 */
@Keep
open class Event
