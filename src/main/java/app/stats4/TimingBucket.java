/*
 * Holds the timings collected under one cache key, together with the statistic that supplied that
 * key. StatTracker adds the newest timing at the front and trims from the tail.
 */
package app.stats4;

import java.io.Serializable;
import java.util.LinkedList;

public class TimingBucket implements Serializable {
    /**
     * The live list is returned to callers, who mutate it directly.
     */
    public LinkedList timings = new LinkedList();
    public Statistic stat = null;

    public TimingBucket() {
    }

    public Statistic getStat() {
        return this.stat;
    }

    public void setStat(Statistic stat) {
        this.stat = stat;
    }

    public LinkedList getTimings() {
        return this.timings;
    }
}
