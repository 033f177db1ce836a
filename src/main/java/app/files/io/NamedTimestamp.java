package app.files.io;

/**
 * Pairs a name with a timestamp.
 */
public class NamedTimestamp {
	public final String name;
	public final long timestamp;

	public NamedTimestamp(String name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * The value read as a byte count: the free space of the named directory, as the cache's free
	 * space checker reports it.
	 */
	public long getFreeSpace() {
		return timestamp;
	}
}
