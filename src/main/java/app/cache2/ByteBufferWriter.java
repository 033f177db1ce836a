/*
 * Writes the text form of values into a caller-supplied ByteBuffer. Strings are encoded with a
 * named charset, and ints are written through putString as ASCII decimal digits. The length field
 * holds the byte count of the most recent value only, whether or not that value fitted.
 */
package app.cache2;

import com.velledex.utilities.logging.MoboLogger;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

public class ByteBufferWriter
{
  public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(ByteBufferWriter.class.getName());
  public final ByteBuffer buffer;
  public int length = 0;

  public ByteBufferWriter(ByteBuffer buffer)
  {
    this.buffer = buffer;
  }

  public ByteBuffer getBuffer()
  {
    return this.buffer;
  }

  public int getLength()
  {
    return this.length;
  }

  public void putInt(int value)
      throws UnsupportedEncodingException
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("putValue(value = " + value + ")");
    }
    // The int is written as decimal characters, not as four binary bytes. For example, -42 becomes
    // the three bytes '-', '4' and '2'.
    putString(String.valueOf(value), "US-ASCII");
  }

  public void putString(String value, String encoding)
      throws UnsupportedEncodingException
  {
    if (LOGGER.isDebugEnabled())
    {
      LOGGER.debug("putValue(value = " + value + ", encoding = " + encoding + ")");
    }

    // An unknown charset name throws here, before length or the buffer position change.
    byte[] bytes = value.getBytes(encoding);

    // Length is overwritten, not accumulated, and it is set before the space check. With 12
    // encoded bytes and 8 remaining, length becomes 12 while the buffer position stays where it
    // was.
    this.length = bytes.length;
    // Compared with remaining space, so a value that does not fit is skipped.
    if (this.buffer.remaining() >= this.length)
    {
      if (LOGGER.isDebugEnabled())
      {
        LOGGER.debug("putting " + this.length + " bytes into _buffer");
      }
      this.buffer.put(bytes);
    }
  }
}
