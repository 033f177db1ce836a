package com.velledex.utilities.exceptions;

/**
 * A DataCompressionProxyException for errors coming from the proxied server.
 */

public class ProxiedServerException extends DataCompressionProxyException {
  /**
   * Only the error code is set here; the detail message stays null.
   */
  public ProxiedServerException(int errorCode) {
    super(errorCode);
  }

  public ProxiedServerException(String detailMessage, int errorCode) {
    super(detailMessage, errorCode);
  }
}
