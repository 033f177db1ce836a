package common

import androidx.annotation.Keep
import com.valsaro.commonssdk.Processor

/**
 * The queue that runs the SDK's internal operations one at a time.
 */
@Keep
object ProcessorHolder {
    val processor: Processor = object : Processor() {}
}
