package app.model;

import java.io.Serializable;

/**
 * When a reminder task runs: its alarm request code, the delay of the first run and the interval
 * of the next ones (0 for a single run), in ms.
 */
public class ReminderSpec implements Serializable {
    public final int requestCode;
    public final long delayMillis;
    public final long intervalMillis;

    public ReminderSpec(int requestCode, long delayMillis, long intervalMillis) {
        this.requestCode = requestCode;
        this.delayMillis = delayMillis;
        this.intervalMillis = intervalMillis;
    }

    public boolean isRepeating() {
        return intervalMillis > 0;
    }

    @Override
    public String toString() {
        return "ReminderSpec{requestCode=" + requestCode + ", delay=" + delayMillis + ", interval=" + intervalMillis + "}";
    }
}
