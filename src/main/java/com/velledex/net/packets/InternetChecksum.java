/*
 * Accumulates the Internet one's-complement sum: big-endian 16-bit words are added to the running
 * sum and any carry is folded back, with a final odd byte taken as a high byte padded by zero;
 * callers complement the result.
 */
package com.velledex.net.packets;

import java.nio.ByteBuffer;

public class InternetChecksum implements Checksum2 {
  public static Checksum2 instance = new InternetChecksum();

  @Override
  public long addBytes(long sum, byte[] buffer, int start, int len) {
    while (len > 1) {
      sum += (buffer[start] << 8 & 0xff00) | (buffer[start+1] & 0xff);

      // fold the carry back into the low 16 bits
      if ((sum & 0xffff0000) > 0) {
        // 0xFFFF plus 0x0001 is 0x10000, which folds to 0x0001.
        sum = (sum & 0xffff) + 1;
      }

      start += 2;
      len -= 2;
    }

    if (len > 0) {
      sum += (buffer[start] << 8 & 0xff00);
      if ((sum & 0xffff0000) > 0) {
        sum = (sum & 0xffff) + 1;
      }
    }

    return sum;
  }

  @Override
  public long addBuffer(long sum, ByteBuffer buffer, int start, int len) {
    // Heap buffers are read through their backing array at absolute indexes, direct ones through
    // absolute get.
    if (!buffer.isDirect()) {
      return addBytes(sum, buffer.array(), start, len);
    }
    while (len > 1) {
      long index = (buffer.get(start) << 8 & 0xff00) | (buffer.get(start + 1) & 0xff);
      sum += index;

      if ((sum & 0xffff0000) > 0) {
        sum = (sum & 0xffff) + 1;
      }

      start += 2;
      len -= 2;
    }

    if (len > 0) {
      int remSumPortion = (buffer.get(start)<<8 &0xff00);
      sum += remSumPortion;
      if ((sum & 0xffff0000) > 0) {
        sum = (sum & 0xffff) + 1;
      }
    }

    return sum;
  }
}
