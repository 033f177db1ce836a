package support

import com.valsaro.commonssdk.ntp.TimeInfo
import com.valsaro.remreporting.RemReport
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the system or network time for a REM report: every time value received becomes the
 * report's transStartTime, as a formatted time stamp.
 */
class TransStartTimeCollector(private val remReport: RemReport) : FlowCollector<TimeInfo> {
    override suspend fun emit(value: TimeInfo) {
        remReport.transStartTime = value.formattedTimeString()
    }
}
