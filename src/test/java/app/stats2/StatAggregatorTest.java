package app.stats2;

import static org.junit.Assert.assertEquals;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.core.DateUtils;
import app.database.tables.DomainStatisticTable;
import session.SessionInfo;

/** Per-domain session counters aggregated by day: one aggregate per domain, attributes and day. */
public class StatAggregatorTest {

    private static SessionInfo session(String domain, long createdTime, long rxBytes, long txBytes, boolean secure) {
        return new SessionInfo(domain, "source", "host", "referer", "res", rxBytes, txBytes, 1, 1, secure, false,
                "mode", false, ConnectionType.WIFI, "sub", false, 0, "region", 443, createdTime, false,
                0, 0, 0, 0, 0, 0, 0, false, false, 0, 0, 0, 0, 0, 0, 0, ConnectionType.WIFI, false, 0,
                DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED, false, false);
    }

    @Test
    public void sessionsOfOneDayAddUpAndAnotherDayGetsItsOwnAggregate() {
        long today = DateUtils.startOfDay(System.currentTimeMillis()) + TimeUnit.HOURS.toMillis(1);
        long yesterday = today - TimeUnit.DAYS.toMillis(1);
        StatAggregator aggregator = new StatAggregator("a.example", true);

        int seen = aggregator.aggregate(Arrays.asList(
                session("a.example", today, 1000, 100, true),
                session("a.example", today + TimeUnit.HOURS.toMillis(2), 500, 50, true),
                session("a.example", yesterday, 70, 7, false),
                session("b.example", today, 9999, 9, true)));

        assertEquals(4, seen);
        Map<RequestStatKey, StatAggregate> byDay = aggregator.getRequestAggregates();
        assertEquals(2, byDay.size());
        for (Map.Entry<RequestStatKey, StatAggregate> e : byDay.entrySet()) {
            if (e.getKey().getTimestamp() == DateUtils.startOfDay(today)) {
                assertEquals(2, e.getValue().getCount());
                assertEquals(1500, e.getValue().getDownloadBytes());
                assertEquals(150, e.getValue().getUploadBytes());
            } else {
                assertEquals(DateUtils.startOfDay(yesterday), e.getKey().getTimestamp());
                assertEquals(1, e.getValue().getCount());
                assertEquals(70, e.getValue().getDownloadBytes());
            }
        }
        // Only secure sessions get a per-server aggregate.
        assertEquals(1, aggregator.getServerAggregates().size());
        assertEquals(2, aggregator.getServerAggregates().values().iterator().next().getCount());
    }
}
