/*
 * Records one measured interval with optional extras and the stat it belongs to. StatTracker calls
 * markStart when a statistic starts and markEnd when it ends.
 */
package app.stats4;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

public class Timing implements Serializable {
    public Long startMillis;
    public Long endMillis;
    public Map extras = null;
    public Statistic stat = null;

    public static long now() {
        return System.currentTimeMillis();
    }

    public Timing() {
    }

    public void markStart() {
        this.startMillis = now();
    }

    /**
     * A null argument means the current wall-clock time. Otherwise the caller's absolute time is
     * used.
     */
    public void markEnd(Long absoluteMillis) {
        if (absoluteMillis == null) {
            this.endMillis = now();
        } else {
            this.endMillis = absoluteMillis;
        }
    }

    public Long getDurationMillis() {
        // Returns null while either end is unset. For example, a start of 1000 and an end of 1750
        // give 750.
        return startMillis != null && endMillis != null ? endMillis - startMillis : null;
    }

    public Long getEndMillis() {
        return endMillis;
    }

    public Long getStartMillis() {
        return startMillis;
    }

    public Statistic getStat() {
        return this.stat;
    }

    public void setStat(Statistic stat) {
        this.stat = stat;
    }

    public Map getExtras() {
        // Readers get an empty map instead of null until setExtras runs.
        return extras == null ? Collections.emptyMap() : extras;
    }

    public void setExtras(Map  extras) {
        this.extras = extras;
    }
}
