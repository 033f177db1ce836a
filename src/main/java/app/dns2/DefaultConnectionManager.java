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

/**
 * Default subclass of {@link DnsCaptureHandler}.
 *
 */
public class DefaultConnectionManager extends DnsCaptureHandler {

	/**
	 * Passes every argument through unchanged; it adds no behaviour of its own.
	 */
	public DefaultConnectionManager(AuthProvider authProvider,
			ConfigBackedSettings config, PreferenceApi prefs, MmcSession session,
			FeatureManager featureManager, ServerConfig serverConfig,
			ConnectionMonitor monitor, UiHelper uiHelper,
			SecureSockets.SocketConnector connector, CsvFileManagerApi fileManager, CryptoHelperAPI encoder) {
		super(authProvider, config, prefs, session, featureManager, serverConfig, monitor,
				uiHelper, connector, fileManager, encoder);
	}
}
