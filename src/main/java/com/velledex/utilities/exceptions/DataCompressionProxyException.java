/*
 * Checked exception carrying an integer error code, set once at construction and read back through
 * getErrorCode.
 */
package com.velledex.utilities.exceptions;

/**
 * An exception with an associated Data Compression Proxy error code.
 */
@SuppressWarnings("serial")
public class DataCompressionProxyException extends Exception {
  private static final long serialVersionUID = 8929389482213438264L;
  /**
   * Fixed at construction; what each value means is left to the code that throws and catches it.
   */
  private final int errorCode;

  public DataCompressionProxyException(int errorCode) {
    this.errorCode = errorCode;
  }
  public DataCompressionProxyException(String detailMessage, int errorCode) {
    super(detailMessage);
    this.errorCode = errorCode;
  }

  public int getErrorCode() { return errorCode; }
}
