package app.cache2;

import java.nio.ByteBuffer;

// Body of a response that is copied into a buffer from a given offset on demand.
public interface ResponseBody2 {
	public String getName();

	public String getPath();

	public boolean exists();

	/**
	 * Copies the body starting at offset into buffer; how many bytes are copied is up to the
	 * implementation.
	 */
	public void readInto(ByteBuffer buffer, int offset);

	public long getLength();

	public void close();

}
