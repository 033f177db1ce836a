/*
 * Mutable record of a named session's bytes, count, duration and creation time.
 */
package app.netstats;

public class SessionRecord {
	
	public String getName() {
		return name;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public void setCount(long count) {
		this.count = count;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public void setBytes(long bytes) {
		this.bytes = bytes;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	public String name;
	public long bytes = 0;
	public long count = 0;
	public long duration = 0;
	/**
	 * Taken from the wall clock when the object is built, so each record is stamped at
	 * construction unless setCreatedTime overwrites the value.
	 */
	public long createdTime = System.currentTimeMillis();
	
	
}
