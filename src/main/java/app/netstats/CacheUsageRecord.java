/*
 * Mutable record of the bytes served from cache for a key at a millisecond date, tagged with a
 * ConnectionType.
 */
package app.netstats;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Date;

public class CacheUsageRecord {
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}
    
    public long getBytesFromCache() {
        return bytesFromCache;
    }
    
    public void setBytesFromCache(long bytesFromCache) {
        this.bytesFromCache = bytesFromCache;
    }
 
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Prints date as a Date string in the default time zone, followed by bytesFromCache; key and
     * connectionType are left out of the text.
     */
    @Override
	public String toString() {

		return "date=" + new Date(date).toString() + ", bytesFromCache=" + bytesFromCache;
	}
	
    public String key;
    public long date;
    public long bytesFromCache;
    public ConnectionType connectionType;

}
