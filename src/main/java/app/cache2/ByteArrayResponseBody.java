package app.cache2;

import java.nio.ByteBuffer;

public class ByteArrayResponseBody implements ResponseBody2 {
  public final byte[] bytes;
  public final String name;

  public ByteArrayResponseBody(String name, byte[] content) {
    this.name = name;
    this.bytes = content == null ? null : content;
  }

  @Override
  public String getPath() {
    return name;
  }

  @Override
  public long getLength() {
    // A null content reports length 0, the same as an empty array.
    return bytes == null ? 0 : bytes.length;
  }

	/**
	 * Copy data contained in this body's bytes into the given buffer, starting from the given offset,
	 * at most as many bytes as the buffer's capacity.
	 */
  @Override
  public void readInto(ByteBuffer buffer, int dbOffset) {
    // An offset at or past the end copies nothing, as does a null buffer or content.
    if (buffer != null && bytes != null && bytes.length > dbOffset)
      buffer.put(bytes, dbOffset, Math.min(buffer.capacity(), bytes.length - dbOffset));
  }

  @Override
  public boolean exists() {
    // An empty array counts as not existing.
    return bytes != null && bytes.length > 0;
  }

  @Override
  public void close() {
    // nothing to do
  }

  @Override
  public String getName() {
    return name;
  }
}
