package com.velledex.web.net;

import com.velledex.utilities.Platform;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.slf4j.Logger;

import app.core.KeyStoreUtils;
import app.core.Preconditions2;
import app.core.ReflectionUtils;
import app.core.ValueGetter;

/**
 * Static helpers for opening plain or TLS sockets and checking the peer. The class is abstract, so
 * it is never instantiated.
 */
public abstract class SecureSockets {

	/** The cached logger instance for this class. */
	public static final Logger logger =
			MoboLogger.INSTANCE.getLogger(SecureSockets.class.getSimpleName());
	/** Returns the cached logger instance for this class. */
	public static Logger getLogger() {
		return logger;
	}
	/**
	 * An optional handshake check taking an {@code SSLSocket} and returning a {@code Boolean}.
	 */
	public static ValueGetter handshakeCheck = null;

	/** The default socket connector; creates plain socket addresses and does not support protecting sockets. */
	public static final SocketConnector defaultConnector = new SocketConnector() {
		// The caller passes a literal IP string from resolveAddresses, so building this address
		// does not trigger a second DNS lookup.
		@Override public InetSocketAddress createSocketAddress(Socket s, String dnsName, int port) {
			return new InetSocketAddress(dnsName, port);
		}
		@Override public boolean protectSocket(Socket s, InetSocketAddress remote) {
			// Always throws, so code that uses the default connector must never call
			// protectSocket.
			throw new IllegalStateException("protectSocket not supported");
		}
		@Override public void setSni(SSLSocket s, String hostname) {
			// The default connector cannot set SNI, so it logs an error for every secure socket it
			// creates.
			getLogger().error("Unable to set SNI");
		}
	};


	/** Hooks for resolving, addressing and preparing sockets before connection. */
	public static abstract class SocketConnector {
		/** Creates a socket address for the specified host and port. */
		public abstract InetSocketAddress createSocketAddress(Socket socket, String dnsName, int port)
				throws UnknownHostException;
		/** Returns {@code true} if the socket has been protected, or successfully bound to a local network. */
		public abstract boolean protectSocket(Socket socket, InetSocketAddress remote);
		/** Sets the server name indication for the specified host. */
		public abstract void setSni(SSLSocket socket, String hostname);
		/**
		 * Resolves the IP addresses of the specified host, returning one or more {@code InetAddress}
		 * instances. Overridden method should follow the documented behavior of
		 *  {@link InetAddress#getAllByName(String)}.
		 */
		public InetAddress[] resolveAddresses(String hostname) throws UnknownHostException {
			// Callers loop over the result, so an override that returns an empty array ends in the
			// "Unable to connect" IOException rather than in a failure here.
			return InetAddress.getAllByName(hostname);
		}
	}
	
	/** Handshake check that enables HTTPS endpoint identification and performs the handshake. */
	public static final ValueGetter handshakeVerifier = new ValueGetter() {
		public Object func(Object socket) {
			// The argument must be an SSLSocket, or the cast throws ClassCastException.
			return performHandshake((SSLSocket) socket);
		}
	};
	
    /**
     * Connects and verifies the specified socket.
     *
     * @param socket The unconnnected socket instance.
     * @param hostname The expected peer hostname.
     * @param sockAddr The {@code InetSocketAddress} representing the connection IP and port.
     * @param connTimeout The connection timeout in milliseconds (-1 to use O/S default)
     * @param sotTimeout The SO timeout in milliseconds (-1 to use O/S default)
     * @param verifier An optional hostname verifier (or null if not required)
     * @param handshakeCheck An optional handshake check (or null if not required)
     * @throws IOException If connection fails or the connected host does not match the expected hostname.
     */
    public static void connectAndVerify(
    		Socket socket,
    		String hostname, InetSocketAddress sockAddr, int connTimeout,
    		int sotTimeout, HostnameVerifier verifier, ValueGetter handshakeCheck) throws IOException  {
    	// Set SO timeout if provided
    	if (sotTimeout >= 0) {
    		// Set before connect so that it governs the first read. A value of 0 means no read
    		// timeout, and negative values leave the socket unchanged.
    		socket.setSoTimeout(sotTimeout);
    	}
    	// If connTimeout provided, use it.  Otherwise, use for the default value (blocking infinitely)
    	if (connTimeout >= 0) {
    		// A timeout of 0 means connect waits indefinitely, the same as the untimed overload.
    		socket.connect(sockAddr, connTimeout);
    	} else {
    		socket.connect(sockAddr);
    	}
		// Plain sockets skip both the handshake check and the hostname verifier.
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			// Run the handshake check (if it exists) before the hostname verifier
			if (handshakeCheck != null) {
	    		// The check must return a non-null Boolean. A null result makes the comparison
	    		// below throw NullPointerException.
	    		Boolean dayumStaticCast = (Boolean) handshakeCheck.func(sslSocket);
	    		if (dayumStaticCast == false) {
				  	// If the handshake has not completed yet, getSession starts it.
				  	SSLSession session = sslSocket.getSession();
					throw new SSLHandshakeException("Invalid hostname, got=" + session.getPeerHost()
							+ " expected=" + hostname);				
	    		}
			}
			// The verifier runs after the handshake check. With handshakeVerifier, endpoint
			// identification has therefore already run by the time the certificate hostname is
			// checked.
			if (verifier != null) {
		    	SSLSession session = sslSocket.getSession();
		    	if (verifier.verify(hostname, session)) {
		    		if (logger.isInfoEnabled()) logger.info("Hostname verified: {} {}", hostname, session.getPeerCertificates());
				} else {
					logger.warn("Hostname mismatch: {} {}", hostname, session.getPeerCertificates());
					throw new SSLHandshakeException("Invalid hostname, got=" + session.getPeerHost()
							+ " expected=" + hostname);
				}
		    }
		}
	    // available() can throw IOException. Because it sits inside the debug guard, that can only
	    // happen when debug logging is on.
	    if (logger.isDebugEnabled()) logger.debug(
	    		"socket: ports={}/{} bound={} closed={} connected={} shutdown={} available={}",
				socket.getLocalPort(), socket.getPort(), socket.isBound(),
				socket.isClosed(), socket.isConnected(), socket.isInputShutdown(),
				socket.getInputStream().available());
    }

    /**
     * Creates a socket connected to the specified host and port, using the default
     * timeouts and connector.
     *
     * @param hostname           Java-style hostname
     * @param port               Port number
     * @param isSecure           Whether socket should be secured
     * @return The connected socket
     */
    public static Socket createSocket(String hostname, int port, boolean isSecure) {
    	// -1 for both timeouts means the operating system defaults.
    	return createSocketWithTimeouts(hostname, port, isSecure, -1, -1);
    }

    public static Socket createSocketWithTimeouts(String hostname, int port, boolean isSecure,
    		int connTimeout, int sotTimeout) {
    	return createSocketWithConnector(hostname, port, isSecure,  connTimeout, sotTimeout, defaultConnector);
    }
    
    public static Socket createSocketWithConnector(String hostname, int port, boolean isSecure,
    		int connTimeout, int sotTimeout, SocketConnector connector) {
    	return createSocketWithVerifier(hostname, port, isSecure,  connTimeout, sotTimeout, connector, null, null);
    }

    /** Interface for a callback that allows external functions to prepare created sockets. */
    public static interface SocketPreparer {
    	/** Prepares the specified socket for connection. */
    	void prepare(Socket socket, InetSocketAddress address);
    }

    /**
     * Creates a socket, optionally secure, connected to the specified hostname and port,
     * using the provided configuration.
     *
     * @param hostname           Java-style hostname
     * @param port               Port number
     * @param isSecure           Whether socket should be secured
     * @param connTimeout        {@code -1} to use the default, else connection timeout in ms
     * @param sotTimeout         {@code -1} to use the default, else SO timeout in ms
     * @param connector          The connection supplier
     * @param verifier           The hostname verifier
     * @param handshakeCheck     A check for the handshake
     */
    @SneakyThrows
    public static Socket createSocketWithVerifier(String hostname, int port, boolean isSecure,
    		int connTimeout, int sotTimeout, SocketConnector connector,
    		HostnameVerifier verifier, ValueGetter handshakeCheck) {
        IOException exception = null;
        Socket sock = null;
        // Use the default hostname verifier if none is provided
        if (verifier == null ) {
        	// A shared defaultVerifier, when set, replaces the per-host certificate verifier for
        	// every call.
        	verifier = defaultVerifierFor(hostname);
        }
        // Iterate over addresses, using first connectible one
        for (InetAddress addr : connector.resolveAddresses(hostname)) {
			try {
	    		// Each attempt gets a new socket, because a failed socket is closed and cannot be
	    		// reused.
	    		sock = newSocket(isSecure);
	    		// SNI must be set before connect, since the handshake may start during
	    		// verification.
	    		if (isSecure) connector.setSni((SSLSocket) sock, hostname);
				// Connecting to the literal address keeps every attempt on the address that was
				// just resolved, while SNI and verification still use the hostname.
				InetSocketAddress sockAddr = connector.createSocketAddress(sock, addr.getHostAddress(), port);
				connectAndVerify(sock, hostname, sockAddr, connTimeout, sotTimeout, verifier, handshakeCheck);
				break; // Connected and verified, stop here
			} catch (IOException e) {
				// Catch exception, but continue to iterate over next address
				exception = e;
				// Close here
				if (sock != null) sock.close();
				sock = null;
			}
		}
        // If not connected, throw exception
        if (sock == null) {
        	// Throw the exception, or if no address returned and thus no exception
        	if (exception != null) {
        		// Only the failure from the last address tried is rethrown. @SneakyThrows lets
        		// this checked IOException escape without a throws clause.
        		throw exception;
        	}
        	else {
        		// Reached only when resolveAddresses returned no addresses, so no attempt set an
        		// exception.
        		throw new IOException("Unable to connect socket: host=" + hostname + ":" + port);
        	}
        }

    	return sock;
    }
    
    /**
     * Creates a TLS socket instance connected to the specified host and port.
     * 
     * @param hostname The host to connect to
     * @param port The port to connect to
     * @param certFileNames - An array of server certificate file names; null or empty uses the
     * default trust managers.
     * @return The connected TLS socket
     */
    public static SSLSocket createTlsSocketWithCerts(String hostname, int port,
			String[] certFileNames) throws IOException,
			KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		// KeyStore is not available on Apple platforms, so this method fails there before any work
		// is done.
		Preconditions2.checkState(!Platform.isApple(),"KeyStore instance not supported in j2objc");
		TrustManagerFactory factory = null;
		TrustManager[] trustManagers = null;
		if (certFileNames != null && certFileNames.length > 0) {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty keystore, so only the certificates from the given
			// files become trusted.
			keyStore.load(null, null);
			KeyStoreUtils
					.addCertificates(keyStore, KeyStoreUtils.loadCertificates(certFileNames));
			factory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			factory.init(keyStore);
			trustManagers = factory.getTrustManagers();
		}

		SSLContext sc = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is sent. Null trust managers fall back to
		// the platform's default trust.
		sc.init(null, trustManagers, new SecureRandom());
		SSLSocketFactory socketFactory = sc.getSocketFactory();
		// This factory overload connects immediately. The handshake then runs with HTTPS endpoint
		// identification against the given host.
		SSLSocket socket = (SSLSocket) socketFactory.createSocket(hostname,port);
		if (!performHandshake(socket)) {
			socket.close();
			throw new SSLHandshakeException("Invalid hostname, expected=" + hostname);
		}
		return socket;
	}
    
	public static Socket newSocket(boolean isSecure) throws IOException {
		Socket sock = null;
		if (isSecure) {
			sock = SslChannel.createSocket2(null);
		} else {
			sock = new Socket();
		}
		return sock;
	}

	/**
	 * Enables HTTPS endpoint identification on the socket and performs the handshake.
	 * @return {@code TRUE} if the handshake succeeded, else {@code FALSE}
	 */
	public static Boolean performHandshake(SSLSocket socket) {

		SSLParameters sl = socket.getSSLParameters();
		
	    // Called via reflection, as the method may be missing at runtime
	    try {
			// Endpoint identification "HTTPS" makes the handshake check the server certificate
			// against the host. The method is called by name because it may be absent at runtime.
			// If it cannot be set, the handshake still proceeds without it.
			ReflectionUtils.invokeMethod("setEndpointIdentificationAlgorithm",SSLParameters.class, sl ,new Object[]{"HTTPS"});
		}catch (NoSuchMethodException nsme) {
			getLogger().info("Can't set HTTPS identification algorithm");
		} catch (Exception e) {
			getLogger().warn("Error setting HTTPS identification algorithm: "+e.getMessage());
		}
	    try {
			// getSSLParameters returns a copy, so the modified parameters must be written back
			// before startHandshake.
			socket.setSSLParameters(sl);
			socket.startHandshake();
		} catch (IOException e) {
			// Any handshake IOException, including an identity mismatch, becomes FALSE.
			// connectAndVerify then reports it as an SSLHandshakeException.
			return Boolean.FALSE;
		}
	    return Boolean.TRUE;
	}

	public static HostnameVerifier defaultVerifier = null;

	public static HostnameVerifier defaultVerifierFor(String hostName) {
		HostnameVerifier verifier = defaultVerifier;
		if (verifier == null) {
			// The fallback verifier is bound to this hostName and ignores the host passed to
			// verify.
			verifier = new CertificateHostVerifier(hostName);
		}
		return verifier;
	}
	
	public static class CertificateHostVerifier implements HostnameVerifier {
		public final String hostname;
		public final ValueGetter fingerprints;
		public CertificateHostVerifier (String hostname) {
			this(hostname, null);
		}
		public CertificateHostVerifier (String hostname, ValueGetter fingerprints) {
			// Fingerprint checking is refused on Apple platforms. Without fingerprints,
			// construction is allowed everywhere.
			Preconditions2.checkState(fingerprints == null || !Platform.isApple(),
					"this cert fingerprint verification is not used on iOS");
			// The host is trimmed and lower-cased once here. A null hostname throws
			// NullPointerException.
			this.hostname = hostname.trim().toLowerCase();
			this.fingerprints = fingerprints;
		}
		@Override
		public boolean verify(String peerHostname, SSLSession session) {
			try {
				try {
					// The fingerprint getter is called on every verification with the normalized
					// hostname. When no getter was given, null is passed on.
					Set fprints = (fingerprints == null) ? null : ((Set) fingerprints.func(hostname));
					Certificate[] certChain = session.getPeerCertificates();
					if (!SslChannel.verifyCertificates(hostname, fprints, certChain)) {
						return false;
					}
				} catch (SSLException e) {
					getLogger().error("Verification failed for hostname: " +hostname, e);
					return false;
				}
			} catch (Throwable e) {
				getLogger().error("Verification failed for hostname: {}",hostname);
				throw e;
			}
			getLogger().info("Verified hostname: {}", hostname);
			return true;
		}
		/**
		 * Verifies the server certificates of the specified connection.
		 */
		public boolean verifyConnection(HttpsURLConnection connection) {
			try {
				try {
					Set fprints = (fingerprints == null) ? null : ((Set) fingerprints.func(hostname));
					// getServerCertificates throws IllegalStateException when the connection is
					// not yet established. The outer handler logs it and rethrows it.
					Certificate[] certChain = connection.getServerCertificates();
					if (!SslChannel.verifyCertificates(hostname, fprints, certChain)) {
						return false;
					}
				} catch (SSLException e) {
					getLogger().error("Verification failed for hostname: " +hostname, e);
					return false;
				}
			} catch (Throwable e) {
				getLogger().error("Verification failed for hostname: {}",hostname);
				throw e;
			}
			getLogger().info("Verified hostname: {}", hostname);
			return true;
		}
	   
	}

}
