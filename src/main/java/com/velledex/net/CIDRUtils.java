/*
 * Parses text of the form address/prefix into the first and last address of that block, kept both
 * as InetAddress and as unsigned BigInteger, and answers whether an address lies between them
 * inclusively. Range checks turn the probed address into a number through one process-wide cache
 * that is locked on the map itself and capped at 100 entries. Instances do not change after
 * construction, and toString returns the text as given.
 */
package com.velledex.net;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.web.net.InetHelper;

import java.io.Serializable;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.core.Preconditions2;

public class CIDRUtils implements Serializable {
  public static final String CIDR_SUFFIX_EXACT_IPV4 = "/32";
  public static final String CIDR_SUFFIX_EXACT_IPV6 = "/128";
  private static final long serialVersionUID = 1;
  public static final int ADDRNUM_CACHE_MAX = 100;
  /**
   * Insertion-ordered, so the first key its iterator yields is the oldest entry; every access
   * synchronizes on this map.
   */
  private static final LinkedHashMap<InetAddress, BigInteger> s_addrNumCache = new LinkedHashMap<>();
  private final InetAddress inetAddress;
  private final InetAddress startAddress;
  private final InetAddress endAddress;
  private final int prefixLength;
  private final BigInteger startAddressNum;
  private final BigInteger endAddressNum;
  private final String cidr;

  public CIDRUtils(String cidr) throws UnknownHostException {
    this.cidr = cidr;
    if (!cidr.contains("/")) {
      throw new UnknownHostException("invalid CIDR format: " + cidr);
    }
    int index = cidr.indexOf("/");
    String addressPart = cidr.substring(0, index);
    String networkPart = cidr.substring(index + 1);
    // With checks enabled the part before the slash must be an IP literal, so getByName parses it
    // rather than being handed a host name to resolve.
    Preconditions2.checkArgument(!Preconditions2.isCheckEnabled()
        || InetHelper.isIpLiteral(addressPart));
    inetAddress = InetAddress.getByName(addressPart);
    prefixLength = Integer.parseInt(networkPart);
    int addrLen = inetAddress.getAddress().length;
    ByteBuffer buffer;
    if (addrLen == 4) {
      buffer = ByteBuffer.allocate(4).putInt(-1);
    } else {
      addrLen = 16;
      buffer = ByteBuffer.allocate(16).putLong(-1L).putLong(-1L);
    }

    BigInteger mask = new BigInteger(1, buffer.array()).not().shiftRight(prefixLength);
    ByteBuffer addressBuffer = ByteBuffer.wrap(inetAddress.getAddress());
    BigInteger baseAddress = new BigInteger(1, addressBuffer.array());
    BigInteger startAddress = baseAddress.and(mask);
    BigInteger endAddress = startAddress.add(mask.not());
    // Both values go through toBytes because toByteArray may add a sign byte or drop leading
    // zeros.
    byte[] startAddressArray = toBytes(startAddress.toByteArray(), addrLen);
    byte[] endAddressArray = toBytes(endAddress.toByteArray(), addrLen);
    this.startAddress = InetAddress.getByAddress(startAddressArray);
    startAddressNum = new BigInteger(1, this.startAddress.getAddress());
    this.endAddress = InetAddress.getByAddress(endAddressArray);
    endAddressNum = new BigInteger(1, this.endAddress.getAddress());
  }

  private BigInteger getAddressNum(InetAddress addr) {
    synchronized (s_addrNumCache) {
      BigInteger bigAddress = s_addrNumCache.get(addr);
      if (bigAddress != null) {
        return bigAddress;
      }
      // Evicts oldest entries until fewer than ADDRNUM_CACHE_MAX remain, so at 100 entries one is
      // dropped and the new one brings the size back to 100.
      Iterator<InetAddress> it = s_addrNumCache.keySet().iterator();
      for (;;) {
        if (!it.hasNext() || s_addrNumCache.size() < ADDRNUM_CACHE_MAX) {
          break;
        }
        it.next();
        it.remove();
      }
      bigAddress = new BigInteger(1, addr.getAddress());
      s_addrNumCache.put(addr, bigAddress);
      return bigAddress;
    }
  }

  /**
   * Keeps the last targetSize bytes of the big-endian array and pads on the left with zeros, so
   * [0, C0, A8, 01, 00] at size 4 becomes [C0, A8, 01, 00].
   */
  private byte[] toBytes(byte[] array, int targetSize) {
    int counter = 0;
    List<Byte> newArr = new ArrayList<>();
    while (counter < targetSize && (array.length - 1 - counter >= 0)) {
      newArr.add(0, array[array.length - 1 - counter]);
      counter++;
    }
    int size = newArr.size();
    for (int i = 0; i < (targetSize - size); i++) {
      newArr.add(0, (byte) 0);
    }
    byte[] ret = new byte[newArr.size()];
    for (int i = 0; i < newArr.size(); i++) {
      ret[i] = newArr.get(i);
    }
    return ret;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    CIDRUtils utils = (CIDRUtils) obj;
    return new EqualsBuilder()
        .append(cidr, utils.cidr)
        .append(inetAddress, utils.inetAddress)
        .append(startAddress, utils.startAddress)
        .append(endAddress, utils.endAddress)
        .append(prefixLength, utils.prefixLength)
        .append(startAddressNum, utils.startAddressNum)
        .append(endAddressNum, utils.endAddressNum)
        .isEquals();
  }

  public InetAddress getEndAddress() {
    return endAddress;
  }

  public BigInteger getEndValue() {
    return new BigInteger(1, endAddress.getAddress());
  }

  public int getPrefixLength() {
    return prefixLength;
  }

  public InetAddress getStartAddress() {
    return startAddress;
  }

  public BigInteger getStartValue() {
    return new BigInteger(1, startAddress.getAddress());
  }

  @Override
  public int hashCode() {
    // Omits the cidr text; equal objects still hash alike because equals compares all of these
    // fields too.
    return new HashCodeBuilder(17, 31)
        .append(inetAddress)
        .append(startAddress)
        .append(endAddress)
        .append(prefixLength)
        .append(startAddressNum)
        .append(endAddressNum)
        .toHashCode();
  }

  public boolean isInRange(String addr) throws UnknownHostException {
    Preconditions2.checkArgument(!Preconditions2.isCheckEnabled() || InetHelper.isIpLiteral(addr));
    InetAddress address = InetAddress.getByName(addr);
    return isInRange(address);
  }

  public boolean isIpv4() {
    boolean isIpv4 = inetAddress instanceof Inet4Address;
    Preconditions2.checkArgument(isIpv4 ? (endAddress instanceof Inet4Address) :
        (endAddress instanceof Inet6Address));
    return isIpv4;
  }

  @Override
  public String toString() {
    return cidr;
  }

  public boolean isInRange(InetAddress address) {
    BigInteger addressNum = getAddressNum(address);
    int startCompare = startAddressNum.compareTo(addressNum);
    int endCompare = addressNum.compareTo(endAddressNum);
    return (startCompare == -1 || startCompare == 0) && (
        endCompare == -1 || endCompare == 0);
  }
}
