/*
 * Builds the TLS client pieces once, at construction, and hands them out afterwards: a key store
 * from the given config and data, a trust manager derived from that key store, and a socket
 * factory over an SSLContext built from both. The order matters, because createTrustManager reads
 * the keyStore field and createSocketFactory reads both keyStore and trustManager. The factory
 * passes each socket it prepares to the protector, and a failed protection fails a state check.
 */
package app.dns2;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets;
import com.velledex.web.net.SslChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;

import app.core.KeyStoreUtils;
import app.core.Preconditions2;

public class TlsSocketFactoryProvider implements NetworkController.SslContextProvider {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(TlsSocketFactoryProvider.class.getSimpleName());
	public final SocketFactory socketFactory;
	public final X509TrustManager trustManager;
	public final KeyStore keyStore;

	// builds and caches the key store, trust manager and socket factory
	public TlsSocketFactoryProvider(KeyStoreUtils.KeyStoreConfig config, final String[] keyStoreData,
									final SecureSockets.SocketConnector protector) throws
			NotFoundException, IOException, KeyManagementException,
			KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
			CertificateException {
		// createTrustManager reads keyStore and createSocketFactory reads keyStore and
		// trustManager, so reordering these assignments would hand them null fields.
		keyStore = createKeyStore(config, keyStoreData);
		trustManager = createTrustManager();
		socketFactory = createSocketFactory(config.getPassword(), protector);
	}


	@Override
	public SocketFactory getSocketFactory() {
		return socketFactory;
	}

	@Override
	public X509TrustManager getTrustManager() throws NotFoundException {
		// trustManager is final and set in the constructor, so this branch is reached only if
		// KeyStoreUtils.createTrustManager returned null.
		if (trustManager != null) {
			return trustManager;
		} else {
			throw new NotFoundException("TrustManager not created");
		}
	}

	public final KeyStore createKeyStore(KeyStoreUtils.KeyStoreConfig config, String[] keyStoreData)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		KeyStore keyStore = KeyStoreUtils.buildKeyStore(config, keyStoreData);
		logger.warn("Created KeyStore");
		return keyStore;
	}

	public final SocketFactory createSocketFactory(char[] keyStorePassword, final SecureSockets.SocketConnector protector)
			throws KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		// Uses the keyStore and trustManager fields, not parameters, together with the password
		// taken from the config.
		SSLContext sslContext = KeyStoreUtils.createSslContext(keyStore, keyStorePassword, trustManager);
		SocketFactory socketFactory = new SslChannel.ConfiguredSocketFactory(new SecureSockets.SocketPreparer() {
			@Override
			public void prepare(Socket socket, InetSocketAddress address) {
				// Runs for every socket the factory prepares; if protectSocket returns false, the
				// state check fails for that address.
				Preconditions2.checkState(protector.protectSocket(socket, address),
						"Unable to protect socket to {}", address);
			}
		}, sslContext);
		logger.warn("Created SSLSocketFactory");

		return socketFactory;
	}

	public final X509TrustManager createTrustManager()
            throws NotFoundException, KeyStoreException, NoSuchAlgorithmException {
		X509TrustManager trustManager = KeyStoreUtils.createTrustManager(keyStore);
		logger.warn("Created TrustManager");
		return trustManager;
	}
}
