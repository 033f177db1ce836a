/*
 * ProtocolException that may carry an integer error code; when none is given the code stays null,
 * and getErrorCode throws NotFoundException rather than returning a value.
 */
package com.velledex.utilities.exceptions;

import java.net.ProtocolException;

@SuppressWarnings("serial")
public class ProtocolExceptionEx extends ProtocolException {

  /**
   * Boxed so that null can stand for no code.
   */
  private final Integer errorCode;

  public ProtocolExceptionEx() {
   errorCode = null;
  }

  public int getErrorCode() throws NotFoundException {
    if (null == errorCode) throw new NotFoundException("Error code not set");
    return errorCode;
  }

  public ProtocolExceptionEx(String detailMessage) {
    super(detailMessage);
    errorCode = null;
  }

  public ProtocolExceptionEx(String detailMessage, int errorCode) {
    super(detailMessage);
    this.errorCode = errorCode;
  }
}
