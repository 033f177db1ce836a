package app.dcp;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;

import app.dns2.NetworkController;
import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;

/**
 * The data compression proxy's accessibility test (DcpAccessibilityTest): a validation request
 * goes through a socket to the configured proxy, which must answer 200 with its response header
 * (the forwarding config's moboDcpResponseHeader). The socket itself is made by the subclass
 * (sendRequest).
 */
public abstract class TestRunner {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(TestRunner.class.getSimpleName());

    /**
     * Sends the request through a new socket to the proxy and reads the answer. With
     * forwardForm the request head carries the absolute URL (the form a forward proxy takes).
     */
    public abstract HttpResponse sendRequest(DataCompressionProxyForwardingConfig config, ConnectionCallback body,
                                             boolean forwardForm) throws IOException;

    /**
     * Resolves the proxy's host name for the test: the test socket goes to the address kept in
     * the test state. An unknown host leaves the state unresolved, so the test then fails.
     */
    public static void launch(DataCompressionProxyForwardingConfig config, ProxyTestState testState,
                              ProxyListener listener, SimpleCallbackAPI callback) {
        String host = config.getProxyHostname();
        listener.onHost(host);
        try {
            InetAddress address = InetAddress.getByName(host);
            testState.setResolvedAddress(new InetSocketAddress(address, config.getProxyPort()));
        } catch (UnknownHostException e) {
            LOG.warn("DCP test: cannot resolve {}: {}", host, e.getMessage());
        }
    }

    /** The validation request: the proxy answers it itself with its response header. */
    public ConnectionCallback buildTestRequest(DataCompressionProxyForwardingConfig config) {
        ConnectionCallback request = new ConnectionCallback("GET", "http://" + config.getProxyHostname() + "/");
        request.getHeaders().setHeader(Headers2.HeaderName.USER_AGENT, config.getDcpTestUserAgent());
        request.getHeaders().setHeader(Headers2.HeaderName.MOBO_PROXY_VALIDATE, "MARCO");
        return config.updateDcpRequest(request);
    }

    /** Whether the answer came from the proxy: 200 with the proxy's response header. */
    public boolean isProxyResponse(DataCompressionProxyForwardingConfig config, HttpResponse response) {
        if (response == null || response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
            return false;
        }
        String header = config.getMoboDcpResponseHeader();
        return header == null || header.isEmpty() || response.getHeaders().getFirst(header) != null;
    }

    /**
     * Runs the test up to 1 + testRetryMax times, testRetryDelayMS apart, and returns whether the
     * proxy answered. The profile (tester) is the DCP session the engine would use; it is only
     * logged here.
     */
    public boolean runTests(DataCompressionProxyForwardingConfig config, NetworkController tester) throws IOException {
        int tries = 1 + Math.max(0, config.getTestRetryMax());
        IOException last = null;
        for (int i = 0; i < tries; i++) {
            if (i > 0) {
                try {
                    Thread.sleep(Math.max(0, config.getTestRetryDelayMS()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            try {
                HttpResponse response = sendRequest(config, buildTestRequest(config), true);
                boolean passed = isProxyResponse(config, response);
                LOG.info("DCP test {}/{}: passed={} profile={} response={}", i + 1, tries, passed, tester, response);
                if (passed) {
                    return true;
                }
            } catch (IOException e) {
                LOG.warn("DCP test {}/{} failed: {}", i + 1, tries, e.getMessage());
                last = e;
            }
        }
        if (last != null) {
            throw last;
        }
        return false;
    }
}
