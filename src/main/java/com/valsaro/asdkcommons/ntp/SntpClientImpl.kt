/*
 * Asks an NTP server over UDP for the time and estimates the current network time, inside cold
 * flows that send nothing until collected. requestTime only maps requestTimeInfo's result to its
 * networkTime, and each collection opens a new socket for one request and reply.
 */
package com.valsaro.asdkcommons.ntp

import android.os.SystemClock
import android.util.Log

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeout
import utils.NtpByteUtils

internal object SntpClientImpl {

    fun requestTime(host: String, timeout: Int): Flow<Long> =
        flow {
            requestTimeInfo(host, timeout).collect {
                this.emit(it.networkTime)
            }
        }

    fun requestTimeInfo(host: String, timeout: Int): Flow<TimeInfo> =
        flow {
            // The 6000 ms coroutine deadline is separate from timeout, which bounds the blocking
            // receive through soTimeout in milliseconds.
            withTimeout(6000L) {
                emit(DatagramSocket().use { socket ->
                    socket.soTimeout = timeout
                    val address = InetAddress.getByName(host)
                    val buffer = ByteArray(48)

                    // Port 123 is the standard NTP port. The same 48-byte buffer is reused for the
                    // reply, which overwrites the request.
                    val request = DatagramPacket(buffer, buffer.size, address, 123)

                    // NTP version 3, client mode
                    buffer[0] = 27

                    val requestTicks = System.currentTimeMillis()
                    val requestTime = SystemClock.elapsedRealtime()
                    // The send time goes into the transmit field at offset 40, and the server
                    // echoes it back as originate at offset 24.
                    NtpByteUtils.writeTimestamp(buffer, 40, requestTicks)

                    socket.send(request)

                    // get response
                    val response = DatagramPacket(buffer, buffer.size)
                    socket.receive(response)

                    val responseTime = SystemClock.elapsedRealtime()
                    // responseTicks is the time of the packet response
                    val responseLatency = responseTime - requestTime
                    // Wall-clock arrival time is taken from the monotonic elapsed time, so a clock
                    // change during the request does not skew it.
                    val responseTicks = requestTicks + responseLatency
                    val originateTime = NtpByteUtils.readTimestamp(buffer, 24)
                    val receiveTime = NtpByteUtils.readTimestamp(buffer, 32)
                    val transmitTime = NtpByteUtils.readTimestamp(buffer, 40)
                    // Example: originate 1000, receive 1510, transmit 1512 and responseTicks 1020
                    // give offset ((1512-1020)+(1510-1000))/2 = 501. With latency 20, the round
                    // trip is 20-2 = 18.
                    val roundTripTime = responseLatency - (transmitTime - receiveTime)
                    val clockOffset =
                        (transmitTime - responseTicks + (receiveTime - originateTime)) / 2

                    Log.i("SNTP", "${responseTicks + clockOffset}")

                    TimeInfo(responseTicks + clockOffset, responseTime, roundTripTime)
                })
            }
        }
}
