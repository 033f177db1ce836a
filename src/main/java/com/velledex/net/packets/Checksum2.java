/*
 * Declares adding a byte range of a buffer or array to a running checksum.
 */
package com.velledex.net.packets;

import java.nio.ByteBuffer;

public interface Checksum2 {
  long addBuffer(long sum, ByteBuffer buffer, int start, int len);

  long addBytes(long sum, byte[] bytes, int start, int len);
}
