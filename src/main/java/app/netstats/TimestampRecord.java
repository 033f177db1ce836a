/*
 * Holds one millisecond timestamp; toString labels it id= and formats it as a Date in the default
 * time zone.
 */
package app.netstats;

import java.util.Date;

public class TimestampRecord {

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long timestamp;

    @Override
    public String toString()
    {
        return "id=" + new Date(timestamp).toString();
    }

}
