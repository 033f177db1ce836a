/*
 * Initializes the SDK time on the IO dispatcher, then returns true.
 */
package com.valsaro.datsdk.dat

import com.valsaro.commonssdk.ntp.TimeManagerRepo
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

suspend fun DatAgentImpl.Companion.isDeviceTimeValid(): Boolean = withContext(IO) {
    TimeManagerRepo.initializeASDKTime()
    true
}
