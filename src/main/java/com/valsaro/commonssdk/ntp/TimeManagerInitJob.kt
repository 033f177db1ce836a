package com.valsaro.commonssdk.ntp

import java.util.concurrent.CountDownLatch

/**
 * timeManagerInitJob initializes the ASDK time and then counts down the latch
 * @param countDownLatch counted down once the initialization has finished
 */
suspend fun timeManagerInitJob(countDownLatch: CountDownLatch) {
    // The latch is counted down only after initialization returns or throws, so waiters block until then.
    try {
        TimeManagerRepo.initializeASDKTime()
    } finally {
        countDownLatch.countDown()
    }
}
