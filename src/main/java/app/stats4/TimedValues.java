/*
 * Holds a start time, an end time and a map of values, keeping the given map reference as is.
 */
package app.stats4;

import java.util.Map;

public class TimedValues{
    public final long startMillis;
    public final long endMillis;
    public final Map values;

    public TimedValues(long startMillis, long endMillis, Map values) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.values = values;
    }
}
