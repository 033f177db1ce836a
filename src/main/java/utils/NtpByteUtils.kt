package utils

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Reading and writing of NTP timestamps in a 48-byte NTP packet (seconds since 1900 plus a 32-bit
 * fraction), converted to and from Java milliseconds since 1970, and the dispatcher NTP socket work
 * runs on.
 */
object NtpByteUtils {

    /** NTP requests block on a socket, so they run on the IO dispatcher. */
    val dispatcher: CoroutineDispatcher = Dispatchers.IO

    /** Offset of the transmit timestamp, where a client writes its send time. */
    const val TRANSMIT_TIME_OFFSET = 40

    /** Seconds from 1900-01-01 to 1970-01-01 (70 years, 17 of them leap years). */
    private const val OFFSET_1900_TO_1970 = (365L * 70L + 17L) * 24L * 60L * 60L

    private fun read32(buffer: ByteArray, offset: Int): Long {
        var value = 0L
        for (i in 0 until 4) {
            value = (value shl 8) or (buffer[offset + i].toLong() and 0xFF)
        }
        return value
    }

    /** The timestamp at the given offset, in milliseconds since 1970. */
    fun readTimestamp(buffer: ByteArray, offset: Int): Long {
        val seconds = read32(buffer, offset)
        val fraction = read32(buffer, offset + 4)
        // A zero timestamp means "not set" and stays 0 rather than becoming a date in 1900.
        if (seconds == 0L && fraction == 0L) return 0L
        return (seconds - OFFSET_1900_TO_1970) * 1000L + fraction * 1000L / 0x100000000L
    }

    /** Writes the time (milliseconds since 1970) as the packet's transmit timestamp. */
    fun writeTimestamp(buffer: ByteArray, time: Long) {
        writeTimestamp(buffer, TRANSMIT_TIME_OFFSET, time)
    }

    /** Writes the time (milliseconds since 1970) as an NTP timestamp at the given offset. */
    fun writeTimestamp(buffer: ByteArray, offset: Int, time: Long) {
        if (time == 0L) {
            buffer.fill(0, offset, offset + 8)
            return
        }
        val seconds = time / 1000L + OFFSET_1900_TO_1970
        val fraction = (time % 1000L) * 0x100000000L / 1000L
        var o = offset
        for (shift in intArrayOf(24, 16, 8, 0)) buffer[o++] = (seconds shr shift).toByte()
        for (shift in intArrayOf(24, 16, 8, 0)) buffer[o++] = (fraction shr shift).toByte()
    }
}
