/*
 * Decides whether the device is on-net by opening a connection to the endpoint configured for the
 * current connection type. runTest reads that endpoint from the global configuration. For TLS
 * endpoints it delegates to the injected TlsTester, and otherwise it opens a plain socket. A
 * successful connection reports on-net through the callback and the socket is always closed. I/O
 * failures go to onError for retry, and a missing endpoint or a certificate or key setup failure
 * goes to onFatalError. The subclass also reports which connection changes and which preference
 * keys should lead to a new check.
 */
package app.onnet;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.io.IOUtils;
import com.velledex.common.config.EndpointConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Constants;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.net.SecureSockets;

import app.cache2.ConnectionMonitor;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLSocket;

import app.core.PrefKey;
import app.core.PrefChangedEvent;
import app.core.Preconditions2;
import app.core.PreferenceApi;

import app.cache3.ReportStateListener;

/**
 * Base test logic for on-net detection with regular socket.
 */
public class SocketOnNetTester extends AbstractOnNetTester {
    /**
     * Injected through the constructor so the TLS path can be replaced. createTlsTester supplies
     * the default.
     */
    public interface TlsTester {
        void runTls(EndpointConfig config, TestCallback callback) throws IOException;
    }

    public final TlsTester tlsTester;
    
    public SocketOnNetTester(final ConnectionMonitor settings, final PreferenceApi prefs, final ReportStateListener onNetSink, final TlsTester tlsTester) { 
        super(settings, prefs, onNetSink);
        this.tlsTester = tlsTester;
    }
    
    public static TlsTester createTlsTester() {
        return new TlsTester() {

            @Override
            public void runTls(EndpointConfig config, TestCallback callback) throws IOException {
                
                try {                    
                    // An IOException here or from the handshake propagates to runTest, which
                    // routes it to onError for retry.
                    SSLSocket socket = SecureSockets.createTlsSocketWithCerts(config.getHost(), config.getPort(), config.getServerCAsOrNull());
                    try {
                        // On-net is reported only after the TLS handshake completes, not just
                        // after the socket opens.
                        socket.startHandshake();
                        
                        LOG.warn("On-net: TLS connected to {}", config.getHostport());
                        callback.onComplete(true);
                    } finally {
                        IOUtils.closeQuietly(socket);
                    }                    
                } catch (KeyStoreException ex) {
                    // Key store, certificate and algorithm failures are reported through
                    // Preconditions2.fail and then passed to the callback as fatal, so they are
                    // not retried.
                    Preconditions2.fail(ex);
                    callback.onFatalError(new RequestFailedException(ex));
                } catch (CertificateException ex) {
                    Preconditions2.fail(ex);
                    callback.onFatalError(new RequestFailedException(ex));                
                } catch (NoSuchAlgorithmException ex) {
                    Preconditions2.fail(ex);
                    callback.onFatalError(new RequestFailedException(ex));                
                } catch (KeyManagementException ex) {
                    Preconditions2.fail(ex);
                    callback.onFatalError(new RequestFailedException(ex));                
                }
            }                
            
        };
    }
    

    @Override
    public void runTest(final Constants.VpnEvent trigger, final TestCallback callback) {
        try {
            // Uses the endpoint for the current connection type. A missing one raises
            // NotFoundException, which is treated as fatal.
            final EndpointConfig config = getEndpointConfig();
            if (config.isUseTLS()) {
                tlsTester.runTls(config, callback);                
            } else {
                // attempt creating socket
                Socket sock = null;
                try {
                    // For plain endpoints, creating the socket without error is enough to report
                    // on-net.
                    sock = SecureSockets.createSocket(config.getHost(), config.getPort(), false);
                    LOG.warn("On-net: connected to {}", config.getHostport());
                    callback.onComplete(true);
                } finally {
                    // sock stays null if creation threw, which closeQuietly tolerates.
                    IOUtils.closeQuietly(sock);
                }                
            }
        } catch (IOException ex) {
            // The callback decides whether to retry through nextRetryDelay.
            callback.onError(ex);
        } catch (NotFoundException ex) {
            // Fatal - throw back
            callback.onFatalError(new RequestFailedException(ex));
        }        
    }
    
    @Override
    public boolean onConnectionChanged(final ConnectionType conn) {
        // Returns true for a different connection type or after more than 1000 ms since the last
        // scheduled check. The same type 500 ms later returns false.
        return conn != lastConnectionType || System.currentTimeMillis() - lastConnectionTime > 1000;
    }
    
    public final EndpointConfig getEndpointConfig() throws NotFoundException {
        final ConnectionType conn = settings.getConnectionType();
        return MoboConfigInstance.get()
                .getGlobal()
                .getDns()
                .getOnNetTestConfig(conn);
    }
    
    @Override
    public boolean onPreferenceChanged(final PrefChangedEvent evt) {
        final PrefKey key = PrefKey.fromKey(evt.getKey());
        final boolean change;            
        // only test on the following changes
        switch (key) {
        case FEATURE_OVERRIDE_BLOCK:
        case DNS_USE_SAFE_DNS:
        case LICENSE_ACTIVE:
        case DNS_SAFE_DNS_LEVEL:
            change = true;
            LOG.warn("On-net: forcing test for pref change {}", key);
            break;
        default:
            change = false;
        }
        return change;
    }        
}
