/*
 * Authenticated proxy handler that stamps an auth header on outgoing connections. isReady follows
 * whether the config from getConfig reports itself as managed. resolveTarget sets the header named
 * in the AuthRequesterConfig to that config's auth token and returns the same callback. isBypassed
 * always reports false, so no remote address is exempt.
 */
package app.dns2;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.AuthRequesterConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets;

import java.net.InetSocketAddress;

import org.slf4j.Logger;

import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.core.PreferenceApi;
import app.files.io.CsvFileManagerApi;
import app.headers.ConnectionCallback;
import app.stats3.MmcSession;
import auth.provider.AuthProvider;

public class DcpAuthenticator extends AuthenticatedProxyBase {


    public static final Logger logger = MoboLogger.INSTANCE.getLogger(DcpAuthenticator.class.getSimpleName());
    /**
     * Each instance gets its own AuthRequesterConfig; the header name is read from its requests on
     * every resolveTarget call.
     */
    public AuthRequesterConfig authConfig = new AuthRequesterConfig();


    public DcpAuthenticator(AuthProvider authProviderService,
                            ProxyApi vpnConfig,
                            PreferenceApi prefs,
                            MmcSession mmcSession,
                            FeatureManager featureManager,
                            ServerConfig serverConfig,
                            ConnectionMonitor connMonitor,
                            UiHelper uiHelper,
                            SecureSockets.SocketConnector protector,
                            CsvFileManagerApi fileManagerApi,
                            CryptoHelperAPI cryptoHelper) {
        super(authProviderService, vpnConfig, prefs, mmcSession, featureManager,
                serverConfig, connMonitor, uiHelper, protector, fileManagerApi, cryptoHelper);
    }



    @Override
    public boolean isReady() {
        // Readiness is delegated; ProxyHostManager returns false from isManaged, while
        // ConfiguredProxy subclasses such as DcpProxy return true.
        return getConfig().isManaged();
    }

    @Override
    public ConnectionCallback resolveTarget(ConnectionCallback cb) throws NotFoundException {
        // The callback is changed in place. If the config's getAuthToken throws NotFoundException,
        // as ProxyHostManager's and EtpLiteProxy's do, the exception propagates and the header
        // stays unset.
        cb
                .getHeaders()
                .setHeader(authConfig
                .getRequests()
                .getHeader(), getConfig().getAuthToken());

        // Logs the auth header name at warn level; the token value is not logged.
        logger.warn("dcpAuthenticator: auth header set: {}", authConfig.getRequests().getHeader());
        return cb;
    }

    @Override
    public boolean isBypassed(InetSocketAddress remoteAddress) {
        return false;
    }




}
