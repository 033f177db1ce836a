/*
 * Holds the proxy test's results in atomics so different threads can read and write them: the
 * resolved proxy address, whether the test passed and whether it was skipped. DcpAccessibilityTest
 * sets skipped and connects through toSocketAddress, so setResolvedAddress must run before a test
 * connects.
 */
package app.dcp;

import com.velledex.utilities.logging.MoboLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public class ProxyTestState {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ProxyTestState.class.getName());
  public final AtomicBoolean passed = new AtomicBoolean(false);
  public final AtomicReference<InetAddress> resolvedAddress = new AtomicReference<>();

  public final AtomicBoolean skipped = new AtomicBoolean(false);

  /**
   * Throws UnknownHostException until setResolvedAddress has stored an address; the caller
   * supplies the port.
   */
  public InetSocketAddress toSocketAddress(int port) throws UnknownHostException {
    if (resolvedAddress.get() == null) {
      throw new UnknownHostException("Server not resolved");
    }
    return new InetSocketAddress(resolvedAddress.get(), port);
  }

  public boolean isSkipped() {
    return skipped.get();
  }

  public boolean isPassed() {
    return passed.get();
  }

  public void setResolvedAddress(InetSocketAddress address) {
    LOG.info("DCP address={}", address);
    resolvedAddress.set(address.getAddress());
  }

  public void setSkipped(boolean has) {
    LOG.debug("testSkipped={}", has);
    skipped.set(has);
  }

  public void setPassed(boolean has) {
    setResult(has, true);
  }

  /**
   * disableVpnFallback only controls logging; passed is set either way.
   */
  public void setResult(boolean has, boolean disableVpnFallback) {
    if (disableVpnFallback) {
      LOG.info("testsPassed={}", has);
    }
    passed.set(has);
  }
}
