package collectors

import com.valsaro.commonssdk.ntp.TimeInfo
import com.valsaro.popsigning.PopJwtBuilder

import kotlinx.coroutines.flow.FlowCollector

import org.json.JSONObject

import java.util.UUID

/**
 * Turns each time reading into the claims of a proof-of-possession token and passes them on as
 * JSON text: issued-at and expiry (issued-at plus the builder's lifetime) in seconds, the signed
 * header names and values (ehts, edts), a fresh token id, and the format version "1".
 */
internal class TimedBodyCollector(
    private val builder: PopJwtBuilder,
    private val collector: FlowCollector<String>
) : FlowCollector<TimeInfo> {

    override suspend fun emit(value: TimeInfo) {
        val issuedAt = value.timeFromLastNTPCall / 1000L
        val body = JSONObject()
            .put("iat", issuedAt)
            .put("exp", issuedAt + builder.lifetimeSeconds)
            .put("ehts", builder.ehts)
            .put("edts", builder.edts)
            .put("jti", UUID.randomUUID().toString())
            .put("v", "1")
        collector.emit(body.toString())
    }
}
