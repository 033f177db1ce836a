/*
 * Singleton ProxyEvents whose four allow checks all return false, whose isEnabled returns true,
 * and whose connect, connected and stop callbacks do nothing.
 */
package app.dcp;

import java.net.InetSocketAddress;

public enum NoOpProxyListener implements ProxyEvents {

  INSTANCE;

  NoOpProxyListener() {
  }

  @Override public boolean allowRequest(ProxyRequestInfo id, long size) {
    return false;
  }

  @Override public boolean allowResponse(ProxyRequestInfo res, long size) {
    return false;
  }

  @Override public boolean allowRead(PendingRequest pr, long read) {
    return false;
  }

  @Override public boolean allowWrite(PendingRequest pr, long written) {
    return false;
  }

  /**
   * Reports enabled even though every allow check refuses.
   */
  @Override public boolean isEnabled() {
    return true;
  }

  @Override public void onConnectAttempt(PendingRequest pr, InetSocketAddress address, String type) {
  }

  @Override
  public void onConnected(ProxyRequestInfo id, PendingRequest pr, InetSocketAddress address) {

  }


  @Override public void stop() {
  }
}
