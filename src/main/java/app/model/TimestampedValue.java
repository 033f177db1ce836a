/*
 * Immutable record of a string value, which may be null, together with the wall-clock time in
 * milliseconds at which it was constructed.
 */
package app.model;

import java.io.Serializable;

/**
 * Immutable POJO for tracking the DateTime that a value occurred.
 */
public class TimestampedValue implements Serializable
{
    public final String value;
    public final long timestampMillis;

    public TimestampedValue(String value)
    {
        this.value = value;
        // Set once here, so the time reflects when the object was created, not when the value is
        // read.
        this.timestampMillis = System.currentTimeMillis();
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        return "Value: \"" + value + "\"; DateTimeMillis: " + timestampMillis;
    }
}
