/*
 * Tests whether the data compression proxy can be reached and reports the outcome to a
 * ProxyListener. run fetches the forwarding config for the current slot. When forwarding is
 * enabled, it marks the test not skipped, calls refreshConfig (which fetches the config again and
 * hands it to TestRunner.launch), loads the "DCP" profile and runs dcpTester.runTests; otherwise
 * it marks the test skipped. Either way, listener.onResult receives the outcome. dcpTester sends
 * each request over a socket that connects to the address stored in testState instead of resolving
 * the proxy host name.
 */
package app.dcp;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

import app.accounts.VpnManager;
import app.bandwidth.SocketProtectorHolder;
import app.cache2.DcpCacheState;
import app.core.ConnectionManager;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.dns2.NetworkController;
import app.headers.ConnectionCallback;
import app.headers.HttpResponse;
import app.vpn.VpnSocketFactory;
import com.velledex.web.net.HttpHelper;
import com.velledex.web.net.SecureSockets;

public class DcpAccessibilityTest implements TestStartable, Runnable {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(DcpAccessibilityTest.class.getSimpleName());

    public final DcpCacheState request;
    public final DataCompressionProxyManager manager;
    public final ConnectionManager requestHeaders;

    public final TestRunner dcpTester;
    public DataCompressionProxyForwardingConfig forwardingConfig;
    public final PreferenceApi response;
    public final ProxyTestState testState;
    public final ProxyListener listener;
    public final VpnManager tracker;
    public final SimpleCallbackAPI callback;
    /**
     * Replaced by start's first argument. When true, run clears the listener state with
     * setState(null) before reporting.
     */
    public boolean callbackEnabled;

    public DcpAccessibilityTest(final DcpCacheState stateManager, final PreferenceApi settings, final ProxyTestState state,
                                final ProxyListener listener, final DataCompressionProxyManager dcpManager, final ConnectionManager dataHeaders,
                                final boolean callbackEnabled, final SimpleCallbackAPI callback, final VpnManager tracker) {

        request = stateManager;
        response = settings;
        testState = state;
        this.listener = listener;
        manager = dcpManager;
        requestHeaders = dataHeaders;
        this.callbackEnabled = callbackEnabled;
        this.callback = callback;
        this.tracker = tracker;

        dcpTester = new TestRunner() {

            @Override public HttpResponse sendRequest(DataCompressionProxyForwardingConfig config, ConnectionCallback body, boolean throwOnVerificationFailure) throws IOException {

                // Both timeouts come from the config's accessibility-test timeout.
                Socket client = SecureSockets.createSocketWithConnector(config.getProxyHostname(),
                        config.getProxyPort(), config.isUseSSL(),
                        config.getAccessibilityTestTimeoutMS(),
                        config.getAccessibilityTestTimeoutMS(),
                        new VpnSocketFactory(SocketProtectorHolder.INSTANCE) {
                            // The proxy host name is not resolved here: the address set in
                            // testState is used, and UnknownHostException is thrown while none is
                            // set.
                            @Override public InetSocketAddress createSocketAddress(Socket socket, String server, int port) throws UnknownHostException {
                                return testState.toSocketAddress(port);
                            }

                            // Left empty, so this factory sets no SNI host name on SSL sockets.
                            @Override public void setSni(SSLSocket socket, String host) {
                            }
                        });
                try {
                    // The forward header is sent when throwOnVerificationFailure is true, the
                    // plain header otherwise.
                    String header = throwOnVerificationFailure ? body.getForwardHeader() : body.getHeader();

                    LOG.info("DCP test: header: {} body: {} socket: {}", header, body.getBody(), client.getPort());

                    return HttpHelper.writeRawRequest(header, body.getBody(), client);
                } finally {
                    // The socket is closed whether writeRawRequest returns or throws; close errors
                    // are only logged.
                    try {
                        client.close();
                    } catch (Exception ex) {
                        LOG.warn("Error closing socket: " + ex.getMessage());
                    }
                }
            }
        };
    }

    @Override public void start(boolean writeTestData, boolean useSniffer) {
        callbackEnabled = writeTestData;
        // true runs the test on TaskScheduler; false runs it on the calling thread.
        if (useSniffer) {
            TaskScheduler.INSTANCE.scheduleNow(this);
        } else {
            run();
        }
    }

    public void refreshConfig() {
        forwardingConfig = manager.getDcpConfig(request.getCurrentSlot(), response, requestHeaders);
        TestRunner.launch(forwardingConfig, testState, listener, callback);
    }

    @Override public void run() {
        boolean isAccessible = false;

        forwardingConfig = manager.getDcpConfig(request.getCurrentSlot(), response, requestHeaders);
        if (forwardingConfig.isEnableForwarding()) {
            testState.setSkipped(false);
            try {
                forwardingConfig.debugDump(LOG);
                // Fetches the config again, so runTests gets the config from this second fetch.
                refreshConfig();
                NetworkController tester = tracker.loadProfile("DCP");
                isAccessible = dcpTester.runTests(forwardingConfig, tester);
            } catch (Exception ex) {
                LOG.warn("Error running tests", ex);
            }
        } else {
            LOG.info("DCP: skipped {}", forwardingConfig);

            testState.setSkipped(true);
        }

        if (callbackEnabled) {
            listener.setState(null);
        }

        LOG.warn("DCP: dcpAccessibilityTest, isAccessible: {}", isAccessible);
        listener.onResult(isAccessible, callback);
    }

}
