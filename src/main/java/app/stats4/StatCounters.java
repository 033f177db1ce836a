/*
 * Keeps running per-session totals of requests, elapsed milliseconds and transferred bytes, split
 * by connection type (cellular, Wi-Fi, other), by offline versus online, and by failure.
 * accumulate folds one TimingBucket's timings into these fields, reset zeroes them by reflection,
 * and clone snapshots them. Each timing's duration is capped at INTERVAL_CAP_MILLIS before it is
 * added.
 */
package app.stats4;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StatCounters implements Serializable, Cloneable {
    /**
     * Because this is final, reset skips it and the session id survives a reset.
     */
    public final long sessionId;
    public long cellCount;
    public long offlineCellBytes;
    public long offlineWifiCount;
    public long failedWifiCount;
    public long totalMillis;
    public long offlineCellCount;
    public long totalBytes;
    public long cellMillis;
    public long wifiBytes;
    public long offlineWifiBytes;
    public long failedCount;
    public long wifiCount;
    public long offlineBytes;
    public long offlineOtherCount;
    public long onlineMillis;
    public long requestCount;
    public long offlineCount;
    public long otherMillis;
    public long otherBytes;
    public long offlineOtherBytes;
    public long onlineWifiMillis;
    public long onlineCellMillis;
    public long onlineOtherMillis;
    public long wifiMillis;
    public long failedOtherCount;
    public long cellBytes;
    public long failedBytes;
    public long failedCellCount;
    public long otherCount;

    public StatCounters(int sessionId) {
        this.sessionId = sessionId;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getOfflineBytes() {
        return offlineBytes;
    }

    @Override
    public Object clone() {
        try {
            // Every instance field is a primitive, so the shallow copy is independent of later
            // changes to this object.
            return super.clone();
        } catch (CloneNotSupportedException cns) {
            throw new UnsupportedOperationException("Base class is not cloneable", cns);
        }
    }

    public long getRequestCount() {
        return requestCount;
    }

    public long getOfflineCount() {
        return offlineCount;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    public long getOnlineMillis() {
        return onlineMillis;
    }

    public void reset() {
        // getClass() is the runtime class, so on a subclass instance only that subclass's own
        // declared fields would be zeroed.
        Field[] fields = this.getClass().getDeclaredFields();
        int count = fields.length;

        // Zero every field that is neither static nor final
        for(int index = 0; index < count; ++index) {
            Field f = fields[index];

            try {
                f.setAccessible(true);
                // 24 is Modifier.STATIC (8) plus Modifier.FINAL (16), so INTERVAL_CAP_MILLIS and
                // sessionId are left untouched.
                if ((f.getModifiers() & 24) == 0) {
                    // Reflection widens the boxed int 0 to fit each long field.
                    f.set(this, 0);
                }
            } catch (IllegalAccessException e) {
            }
        }

    }

    public void accumulate(TimingBucket tb) {
        // The bucket's context is the starting default. A timing whose own stat carries a context
        // replaces it, and that replacement carries over to later timings that lack one.
        StatContext ctx = tb.getStat().getContext();
        tb.getStat();
        // Buckets whose stat is not a HandleStatistic are ignored entirely.
        if (tb.getStat() instanceof HandleStatistic) {
            LinkedList<Timing> timings = tb.getTimings();
            Iterator iterator = timings.iterator();

            while(iterator.hasNext()) {
                Timing t = (Timing) iterator.next();
                if (t.getStat() != null && t.getStat().getContext() != null) {
                    ctx = t.getStat().getContext();
                }

                long millis;
                Iterator extrasIterator;
                Map.Entry entry;
                try {
                    // Both timestamps are unboxed, so each timing needs start and end set. Only
                    // NumberFormatException is caught below.
                    millis = t.getEndMillis() - t.getStartMillis();
                    // For example, a 7-minute interval of 420000 ms is counted as 300000.
                    if (millis > INTERVAL_CAP_MILLIS) {
                        millis = INTERVAL_CAP_MILLIS;
                    }
                    this.totalMillis += millis;
                    if (ctx.getConnectionType() == ConnectionType.CELLULAR) {
                        this.cellMillis += millis;
                    } else if (ctx.getConnectionType() == ConnectionType.WIFI) {
                        this.wifiMillis += millis;
                    } else {
                        this.otherMillis += millis;
                    }

                    ++this.requestCount;
                    if (ctx.getConnectionType() == ConnectionType.CELLULAR) {
                        ++this.cellCount;
                    } else if (ctx.getConnectionType() == ConnectionType.WIFI) {
                        ++this.wifiCount;
                    } else {
                        ++this.otherCount;
                    }

                    // Offline timings add to counts but not to online milliseconds, while online
                    // timings add their capped duration to the online totals.
                    if (ctx.getOffline()) {
                        ++this.offlineCount;
                        if (ctx.getConnectionType() == ConnectionType.CELLULAR) {
                            ++this.offlineCellCount;
                        } else if (ctx.getConnectionType() == ConnectionType.WIFI) {
                            ++this.offlineWifiCount;
                        } else {
                            ++this.offlineOtherCount;
                        }
                    } else {
                        this.onlineMillis += millis;
                        if (ctx.getConnectionType() == ConnectionType.CELLULAR) {
                            this.onlineCellMillis += millis;
                        } else if (ctx.getConnectionType() == ConnectionType.WIFI) {
                            this.onlineWifiMillis += millis;
                        } else {
                            this.onlineOtherMillis += millis;
                        }
                    }

                    if (!ctx.getSucceeded()) {
                        ++this.failedCount;
                        if (ctx.getConnectionType() == ConnectionType.CELLULAR) {
                            ++this.failedCellCount;
                        } else if (ctx.getConnectionType() == ConnectionType.WIFI) {
                            ++this.failedWifiCount;
                        } else {
                            ++this.failedOtherCount;
                        }
                    }

                    // A map with a single entry, as endWithValue builds, makes this first value
                    // unambiguous. For example, {"len":"2048"} on an offline Wi-Fi timing adds
                    // 2048 to totalBytes, wifiBytes, offlineWifiBytes and offlineBytes.
                    extrasIterator = t.getExtras().entrySet().iterator();

                    // The value of the first extra is the transferred byte count
                    if (extrasIterator.hasNext()) {
                        entry = (Map.Entry) extrasIterator.next();
                        // A non-numeric value throws here, after the time and count totals for
                        // this timing have already been added, so only its bytes are skipped.
                        long length = Long.parseLong((String) entry.getValue());
                        this.totalBytes += length;
                        if (ctx.getConnectionType() == ConnectionType.CELLULAR) {
                            this.cellBytes += length;
                            if (ctx.getOffline()) {
                                this.offlineCellBytes += length;
                            }
                        } else if (ctx.getConnectionType() == ConnectionType.WIFI) {
                            this.wifiBytes += length;
                            if (ctx.getOffline()) {
                                this.offlineWifiBytes += length;
                            }
                        } else {
                            this.otherBytes += length;
                            if (ctx.getOffline()) {
                                this.offlineOtherBytes += length;
                            }
                        }

                        if (ctx.getOffline()) {
                            this.offlineBytes += length;
                        }

                        if (!ctx.getSucceeded()) {
                            this.failedBytes += length;
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
        }

    }

    public static final long INTERVAL_CAP_MILLIS;

    static {
        // The cap is five minutes, or 300000 ms.
        INTERVAL_CAP_MILLIS = TimeUnit.MINUTES.toMillis(5L);
    }
}
