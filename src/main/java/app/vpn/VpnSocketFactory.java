/*
 * Connects sockets for the VPN session, passing each through a SocketManager before use and
 * setting no SNI. The manager comes from a SocketManagerProvider, which is fixed when the factory
 * is built from a SocketManager.
 */
package app.vpn;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.SecureSockets;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;

import app.bandwidth.SocketManager;
import app.bandwidth.SocketManagerProvider;

public class VpnSocketFactory extends SecureSockets.SocketConnector {
	public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VpnSocketFactory.class.getSimpleName());
	public final SocketManagerProvider configHolder;

	public VpnSocketFactory(final SocketManager protect) {
		configHolder = new SocketManagerProvider() {
			@Override
			public SocketManager getSocketManager() {
				return protect;
			}
		};
	}

	@Override
	public InetSocketAddress createSocketAddress(Socket socket, String hostName, int port) throws UnknownHostException {
		final InetSocketAddress inetSocketAddress = new InetSocketAddress(hostName, port);
		protectSocket(socket, inetSocketAddress);
		return inetSocketAddress;
	}

	@Override
	public boolean protectSocket(Socket socket, InetSocketAddress inetSocketAddress) {
		SocketManager configProvider = configHolder.getSocketManager();
		if (configProvider != null) {
			try {
				return configProvider.protectSocket(socket, inetSocketAddress);
			} catch (RuntimeException failure) {
				LOGGER.error("Unable to protect socket", failure);
			}
			return false;
		}

		return true;
	}

	@Override
	public void setSni(SSLSocket socket, String specifiedCname) {
		// No SNI is set on these sockets
	}

	/**
	 * The provider is used directly, so the manager is looked up on every protectSocket call.
	 */
	public VpnSocketFactory(final SocketManagerProvider provider) {
		configHolder = provider;
	}
}
