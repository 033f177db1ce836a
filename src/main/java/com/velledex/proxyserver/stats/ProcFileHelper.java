package com.velledex.proxyserver.stats;

import problemreport.ProcHelperApi;

public class ProcFileHelper implements ProcHelperApi {

  static {
    // Loading runs once, when the class is first used. If the library is missing, class
    // initialization fails before any method can be called.
    System.loadLibrary("mobo_prochelper_v2");
  }

  /**
   * Native entry points loaded from mobo_prochelper_v2. The instance methods below only forward to
   * them, so signatures here must match the native library.
   */
  public static native int readFile(String file, int pid, int offset, int len);
  public static native int closeFileImpl(int fd, boolean isTcp);
  public static native int createIcmpSocketImpl(boolean isV4);
  public static native byte[] recvIcmpImpl(int fd, boolean isV4, StringBuffer srcAddr, int timeout);
  public static native int sendIcmpImpl(int fd, boolean isV4, String addr, byte[] bytesToSend, int offset, int length);

  /**
   * Finds the uid of the given process.
   * @param pid process ID that uniquely identifies the particular process
   */
  public static native int findUid(int pid);

  /*
   * (non-Javadoc)
   *
   * @see
   * problemreport.ProcHelperApi#closeFile(int, boolean)
   */
  @Override
  public int closeFile(int fd, boolean isTcp) {
    return closeFileImpl(fd, isTcp);
  }

  /*
     * (non-Javadoc)
     *
     * @see problemreport.ProcHelperApi#createIcmpSocket(boolean)
     */
  @Override
  public int createIcmpSocket(boolean isV4) {
    return createIcmpSocketImpl(isV4);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * problemreport.ProcHelperApi#recvIcmp(int, boolean, java.lang.StringBuffer)
   */
  @Override
  public byte[] recvIcmp(int fd, boolean isV4, StringBuffer srcAddr) {
    // The ProcHelperApi variant has no timeout parameter, so -1 is always passed. What -1 means is
    // decided by the native code.
    return recvIcmpImpl(fd, isV4, srcAddr, -1);
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * problemreport.ProcHelperApi#sendIcmp(int, boolean, java.lang.String, byte[],
   * int, int)
   */
  @Override
  public int sendIcmp(int fd, boolean isV4, String addr, byte[] bytesToSend,
                      int offset, int length) {
    return sendIcmpImpl(fd, isV4, addr, bytesToSend, offset, length);
  }
}
