/*
 * IOException subtype for VPN I/O failures, so code that catches IOException also catches it; it
 * takes an optional message and cause.
 */
package com.velledex.utilities.exceptions;

import java.io.IOException;

@SuppressWarnings("serial")
public class VPNIOException extends IOException {
  public VPNIOException() {}
  public VPNIOException(String detailMessage) {
    super(detailMessage);
  }

  public VPNIOException(Throwable throwable) {
    super(throwable);
  }

  public VPNIOException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }
}
