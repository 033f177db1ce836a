/*
 * Abstract layer between DnsCaptureHandler and the authenticated proxy handlers that adds no state
 * or behaviour of its own. Its constructor takes eleven dependencies and forwards them unchanged,
 * in the same order, to DnsCaptureHandler.
 */
package app.dns2;

import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.web.net.SecureSockets;

import auth.provider.AuthProvider;
import app.cache2.ConnectionMonitor;
import app.cache3.ServerConfig;
import app.core.PreferenceApi;
import app.files.io.CsvFileManagerApi;
import app.stats3.MmcSession;

public abstract class AuthenticatedProxyBase extends DnsCaptureHandler {

    public AuthenticatedProxyBase(AuthProvider authProviderService,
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
        // Several parameters could be confused only by their order, so this order must stay in
        // step with DnsCaptureHandler's constructor.
        super(authProviderService, vpnConfig, prefs, mmcSession, featureManager, serverConfig,
                connMonitor, uiHelper, protector, fileManagerApi, cryptoHelper);
    }

}
