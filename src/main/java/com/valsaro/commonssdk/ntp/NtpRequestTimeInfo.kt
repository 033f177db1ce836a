/*
 * Sends one UDP NTP request to the host on port 123, stamped with the repository's current time,
 * and reads the 48-byte reply to derive a corrected time and a round-trip delay. It emits a single
 * TimeInfo, and the whole exchange is capped at six seconds.
 */
package com.valsaro.commonssdk.ntp

import android.os.SystemClock
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import utils.NtpByteUtils

/**
 * requestTimeInfo use to fetch latest timeInfo from server
 * @param timeout contains socket timeout in milliseconds
 * @param host contains ntp host
 * return TimeInfo
 */
fun requestTimeInfo(timeout: Int, host: String): Flow<TimeInfo> = flow {
    withTimeout(TimeUnit.SECONDS.toMillis(6)) {
        // The use block closes the socket even when send or receive throws.
        val timeInfo = DatagramSocket().use { socket ->
            socket.soTimeout = timeout
            val address = InetAddress.getByName(host)
            val buffer = ByteArray(48)
            val request = DatagramPacket(buffer, buffer.size, address, 123)
            // NTP version 3, client mode
            buffer[0] = 27
            val requestTicks = TimeManagerRepo.getCurrentTime()
            val requestTime = SystemClock.elapsedRealtime()
            NtpByteUtils.writeTimestamp(buffer, requestTicks)
            socket.send(request)
            socket.receive(DatagramPacket(buffer, buffer.size))
            // Stored as the boot-clock reference, so TimeInfo can later add the time elapsed since
            // this reply.
            val responseTicks = SystemClock.elapsedRealtime()
            val responseTime = responseTicks - requestTime
            val originateTime = requestTicks + responseTime

            // Offsets 24, 32 and 40 hold the originate, receive and transmit timestamps.
            val originTime = NtpByteUtils.readTimestamp(buffer, 24)
            val receiveTime = NtpByteUtils.readTimestamp(buffer, 32)
            val transmitTime = NtpByteUtils.readTimestamp(buffer, 40)

            // Local elapsed time minus the server's hold time: for example, 100 ms elapsed with 10
            // ms on the server gives 90.
            val roundTripTime = responseTime - (transmitTime - receiveTime)
            val latestTime = originateTime + (receiveTime - originateTime + transmitTime - originTime) / 2
            AsdkLog.i(latestTime.toString())
            TimeInfo(latestTime, responseTicks, roundTripTime)
        }
        emit(timeInfo)
    }
}
