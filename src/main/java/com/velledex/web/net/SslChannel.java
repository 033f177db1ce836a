/*
 * Drives a client-mode TLS handshake over a SocketChannel registered with a Selector, and adds
 * static helpers for protocol filtering, socket creation and certificate checks. configure builds
 * the SSLEngine from the shared default context and must run before doHandshake. doHandshake
 * allocates four buffers on its first call, wraps and unwraps until the engine finishes, then
 * verifies the peer name. Delegated engine tasks run on a shared thread pool while the key's
 * interest ops are zero, and HandshakeTask sets them again afterwards. When peer bytes are
 * lacking, doHandshake sets waitingForData and throws HandshakeWaitException, keeping the buffers
 * so a later call resumes from the engine's status.
 */
package com.velledex.web.net;

import com.velledex.apache.commons.StringUtils;
import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import app.core.ByteEncoder;
import app.core.Preconditions2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * SSL engine wrapper that works with SocketChannels using a Selector.
 */
public class SslChannel
{
	public static final Logger log = MoboLogger.INSTANCE.getLogger(SslChannel.class.getSimpleName());
	/**
	 * Allow-list for filterProtocols; the output keeps the order of the input, not of this array.
	 */
	public static final String[] PROTOCOLS = new String[] { "TLSv1.2", "TLSv1.3" };

	/**
	 * Shared by every instance and by createSocket2; configure fills it lazily through
	 * initDefaultContext.
	 */
	public static SSLContext defaultContext;
	/**
	 * One pool for all channels, created when the class loads; every HandshakeTask runs here.
	 */
	public static Executor executor = createExecutor();

	public SelectionKey selectionKey;
	public SSLEngine engine;
	public String hostname;
	/**
	 * The four buffers are allocated together on the first doHandshake call and, after a finished
	 * handshake, dropped together unless bytes remain in appInBuffer or netInBuffer.
	 */
	public ByteBuffer appOutBuffer;
	public ByteBuffer netOutBuffer;
	public ByteBuffer appInBuffer;
	public ByteBuffer netInBuffer;
	public StateListener listener;
	public boolean waitingForData;
	/**
	 * When set, doHandshake checks the session against a fixed literal address instead of
	 * hostname.
	 */
	public boolean useFixedHost;

	public SslChannel(StateListener listener, boolean useFixedHost)
	{
		this.listener = listener;
		this.useFixedHost = useFixedHost;
	}

	/**
	 * Keeps the entries of enabled that equal a name in PROTOCOLS. Example: {TLSv1, TLSv1.2,
	 * TLSv1.3} gives {TLSv1.2, TLSv1.3}; {TLSv1.1} matches nothing and is returned as given; null
	 * stays null.
	 */
	public static String[] filterProtocols(String[] enabled)
	{
		List<String> list = new ArrayList<String>();

		if (enabled != null)
		{
			for (String name : enabled)
			{
				for (String protocol : PROTOCOLS)
				{
					if (StringUtils.equals(name, protocol))
						list.add(name);
				}
			}
		}

		return !list.isEmpty() ? list.toArray(new String[0]) : enabled;
	}

	public static Executor createExecutor()
	{
		ExecutorService executorService = Executors.newFixedThreadPool(5);

		return executorService;
	}

	/**
	 * Obtain the system's default HostnameVerifier.
	 * 
	 * @return HostnameVerifier
	 */
	public static HostnameVerifier getDefaultHostnameVerifier()
	{
		return HttpsURLConnection.getDefaultHostnameVerifier();
	}

	/**
	 * Returns an unconnected socket from the first available source: the given context, then
	 * defaultContext, then the platform default factory, with its protocols narrowed by
	 * filterProtocols.
	 */
	public static SSLSocket createSocket2(SSLContext sslContext) throws IOException
	{
		SSLSocketFactory ssf;

		if (sslContext != null)
			ssf = sslContext.getSocketFactory();
		else if (defaultContext != null)
			ssf = defaultContext.getSocketFactory();
		else
			ssf = HttpsURLConnection.getDefaultSSLSocketFactory();

		SSLSocket socket = (SSLSocket) ssf.createSocket();
		socket.setEnabledProtocols(filterProtocols(socket.getEnabledProtocols()));
		return socket;
	}

	public static X509TrustManager getDefaultTrustManager() throws NotFoundException
	{
		X509TrustManager manager = null;

		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust material; the
			// first X509TrustManager found is returned, and any failure is wrapped in
			// NotFoundException.
			factory.init((KeyStore) null);

			for (TrustManager trustManager : factory.getTrustManagers())
			{
				if (trustManager instanceof X509TrustManager)
				{
					manager = (X509TrustManager) trustManager;
					break;
				}
			}
		}
		catch (Exception exception)
		{
			throw new NotFoundException(exception);
		}

		if (manager == null)
		{
			throw new NotFoundException("No trust manager found");
		}

		return manager;
	}

	/**
	 * SneakyThrows lets NoSuchAlgorithmException escape unchecked. Clearing the field first means
	 * a failed lookup leaves it null, so configure tries again on its next call.
	 */
	@SneakyThrows
	public static void initDefaultContext()
	{
		defaultContext = null;
		defaultContext = SSLContext.getInstance("Default");
	}

	/**
	 * Compares trimmed, lower-cased strings. The pattern '*.example.com' becomes the suffix
	 * '.example.com', so 'api.example.com' and 'a.b.example.com' match but 'example.com' does not.
	 * A null host or pattern throws NullPointerException.
	 */
	public static boolean matchesHostname(String host, String pattern)
	{
		host = host.trim().toLowerCase(Locale.ENGLISH);
		pattern = pattern.trim().toLowerCase(Locale.ENGLISH);

		// check for an exact match
		if (host.equals(pattern))
			return true;

		// check for hostname pattern (e.g., *.googleapis.com); the dot is kept in the suffix
		if (pattern.startsWith("*.") && host.endsWith(pattern.substring(1)))
			return true;

		return false;
	}

	/**
	 * True if the subject CN or a DNS subject alternative name matches host; a SAN parsing failure
	 * counts as no match.
	 */
	public static boolean matchesCertificate(String host, X509Certificate cert)
	{
		try
		{
			return matchesCommonName(host, cert.getSubjectX500Principal()) || matchesSubjectAltName(host, cert.getSubjectAlternativeNames());
		}
		catch (CertificateParsingException e)
		{
			return false;
		}
	}

	/**
	 * Each entry is a [type, value] list as given by X509Certificate.getSubjectAlternativeNames;
	 * only type 2, dNSName, is compared, so IP address entries never match. A null collection
	 * means no SANs.
	 */
	public static boolean matchesSubjectAltName(String host, Collection<List<?>> subjectAltNames)
	{
		if (subjectAltNames == null)
			return false;

		for (List<?> item : subjectAltNames)
		{
			int type = ((Integer) item.get(0)).intValue();

			if (type == 2 /* SAN_HOST_NAME */&& matchesHostname(host, (String) item.get(1)))
				return true;
		}

		return false;
	}

	public static boolean anyCertificateMatches(String host, List<X509Certificate> certificates)
	{
		for (X509Certificate certificate : certificates)
		{
			if ((certificate != null) && matchesCertificate(host, certificate))
				return true;
		}

		return false;
	}

	public static boolean matchesCommonName(String host, X500Principal principal)
	{
		String name = principal.toString();

		for (String part : name.split(","))
		{
			int index = part.indexOf("CN=");
			if (index >= 0)
			{
				part = part.substring(index + "CN=".length());
				return matchesHostname(host, part);
			}
		}

		return false;
	}

	/**
	 * Hashes the certificate's encoded public key with SHA-256 and looks up the ByteEncoder form
	 * of the digest in publicKeyPins, so the set must hold strings in that same form. A missing
	 * SHA-256 provider surfaces as SSLException.
	 */
	public static boolean matchesPublicKeyPin(Set<String> publicKeyPins, X509Certificate cert) throws SSLException
	{
		try
		{
			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			byte[] publicKey = cert.getPublicKey().getEncoded();
			sha256.update(publicKey, 0, publicKey.length);
			byte[] sha256Digest = sha256.digest();
			String hexDigest = ByteEncoder.encode(sha256Digest);

			if (publicKeyPins.contains(hexDigest))
				return true;
		}
		catch (NoSuchAlgorithmException exception)
		{
			throw new SSLException(exception);
		}

		return false;
	}

	/**
	 * Returns true at the first X509Certificate in the chain that passes both checks; a null
	 * hostname skips the name check and a null or empty pin set skips the pin check. A null chain,
	 * or one with no passing entry, gives false.
	 */
	public static boolean verifyCertificates(String hostname, Set<String> publicKeyPins, Certificate[] chain) throws SSLException
	{
		if (chain == null)
			return false;

		for (Certificate cert : chain)
		{
			if (cert instanceof X509Certificate)
			{
				X509Certificate x509Cert = (X509Certificate) cert;

				if ((hostname == null || matchesCertificate(hostname, x509Cert)) && (publicKeyPins == null || publicKeyPins.isEmpty() || matchesPublicKeyPin(publicKeyPins, x509Cert)))
					return true;
			}
		}

		return false;
	}

	/**
	 * Maps the engine's handshake status to interest ops: write for NEED_WRAP, read for
	 * NEED_UNWRAP, both when not handshaking. NEED_TASK hands off to scheduleDelegatedTasks,
	 * FINISHED leaves ops alone, and any other status throws.
	 */
	public SSLEngineResult.HandshakeStatus updateInterestOps(SelectionKey key)
	{
		SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();

		switch (status)
		{
			case NEED_WRAP:
				key.interestOps(SelectionKey.OP_WRITE);
				break;

			case NEED_UNWRAP:
				key.interestOps(SelectionKey.OP_READ);
				break;

			case NOT_HANDSHAKING:
				key.interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
				break;

			case NEED_TASK:
				scheduleDelegatedTasks(key);
				break;

			case FINISHED:
				break;

			default:
				throw new IllegalStateException("Unsupported handshake status: " + status);
		}

		return status;
	}

	/**
	 * Drains every delegated task of the engine on the executor thread, then sets the key to write
	 * or read for the new status; other statuses leave the ops at zero, as scheduleDelegatedTasks
	 * set them.
	 */
	public class HandshakeTask implements Runnable
	{
		public SelectionKey key;

		public HandshakeTask(SelectionKey key)
		{
			this.key = key;
		}

		@Override
		public void run()
		{
			try
			{
				Runnable runnable;

				while ((runnable = engine.getDelegatedTask()) != null)
				{
					log.trace("SecureIO getDelegatedTask non-null");
					runnable.run();
				}

				switch (engine.getHandshakeStatus())
				{
					case NEED_WRAP:
						key.interestOps(SelectionKey.OP_WRITE);
						break;

					case NEED_UNWRAP:
						key.interestOps(SelectionKey.OP_READ);
						break;

					default:
						break;
				}
			}
			catch (Throwable t)
			{
			}
		}
	}

	/**
	 * Requires Platform.isPacketTunnel() to be false. Zero interest ops keep the selector from
	 * reporting this key while tasks run off the selector thread.
	 */
	public final void scheduleDelegatedTasks(SelectionKey key)
	{
		Preconditions2.assertTrue(!Platform.isPacketTunnel());
		key.interestOps(0);
		executor.execute(new HandshakeTask(key));
	}

	public int getAppBufferSize()
	{
		return engine.getSession().getApplicationBufferSize();
	}

	public String getHostname()
	{
		return hostname;
	}

	public SelectionKey getSelectionKey()
	{
		return selectionKey;
	}

	public int getPacketBufferSize2()
	{
		return engine.getSession().getPacketBufferSize();
	}

	/**
	 * Being an SSLHandshakeException, it is also caught by handlers for that type.
	 */
	public static class HandshakeWaitException extends SSLHandshakeException
	{
		public HandshakeWaitException(String message)
		{
			super(message);
		}
	}

	/**
	 * Attempts a TLS/SSL handshake.
	 * 
	 * @param key selection key
	 * @param verifier hostname verifier
	 * @return handshake status
	 * @throws SSLException if an error occurs
	 */
	@SneakyThrows
	public SSLEngineResult.HandshakeStatus doHandshake(SelectionKey key, HostnameVerifier verifier) throws SSLException
	{
		// The key's channel must be a SocketChannel. SneakyThrows lets its IOExceptions escape
		// although only SSLException is declared.
		selectionKey = key;
		SocketChannel channel = (SocketChannel) key.channel();

		// A null appOutBuffer marks a fresh start: all four buffers are allocated and
		// beginHandshake is called. Because a finished handshake may null the buffers, calling
		// again afterwards starts a new handshake.
		if (appOutBuffer == null)
		{
			Preconditions2.assertTrue(netOutBuffer == null && appInBuffer == null && netInBuffer == null);
			appOutBuffer = ByteBuffer.allocate(getAppBufferSize());
			netOutBuffer = ByteBuffer.allocate(getPacketBufferSize2());
			appInBuffer = ByteBuffer.allocate(getPacketBufferSize2());
			netInBuffer = ByteBuffer.allocate(getPacketBufferSize2());
			waitingForData = false;

			engine.beginHandshake();
		}

		SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
		SSLEngineResult result;
		int read = 0;

		log.debug("Handshake: status {}", status);

		// Loops until the engine reports FINISHED or NOT_HANDSHAKING; the other exits are returns
		// on CLOSED or end of stream, and thrown exceptions.
		HANDSHAKE: do
		{
			if (status == SSLEngineResult.HandshakeStatus.FINISHED)
				break HANDSHAKE;

			if (status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
				break HANDSHAKE;

			switch (status)
			{
				// The status is re-read and, as the loop condition is always true, the loop goes
				// round again.
				case NEED_TASK:
					scheduleDelegatedTasks(key);
					status = engine.getHandshakeStatus();
					continue HANDSHAKE;

				case NEED_WRAP:
					ByteBufferHelper.clear(netOutBuffer);
					result = engine.wrap(appOutBuffer, netOutBuffer);
					log.debug("Handshake wrap: status={} res=[{}] app=[{}] net=[{}] keyops={}", status, result, appOutBuffer, netOutBuffer, key.interestOps());
					status = result.getHandshakeStatus();

					switch (result.getStatus())
					{
						case OK:
							// write the net buffer to the channel
							ByteBufferHelper.limit(appOutBuffer, 0);
							// With appOutBuffer's limit at zero, later wraps find no application
							// bytes; netOutBuffer is flipped and written until empty.
							ByteBufferHelper.flip(netOutBuffer);

							while (netOutBuffer.hasRemaining())
							{
								int wrote = channel.write(netOutBuffer);
								log.trace("wrote {}", wrote);

								if (wrote < 0)
								{
									channel.close();
								}
							}

							if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
								scheduleDelegatedTasks(key);
							break;

						case CLOSED:
							engine.closeInbound();
							engine.closeOutbound();
							return status;
					}
					break;

				case NEED_UNWRAP:
					// Reads after any bytes kept by the previous compact; a return of -1 means end
					// of stream, so outbound is closed and the current status returned.
					read = channel.read(netInBuffer);

					if (read > 0)
						log.trace("read {}", read);

					if (read < 0)
					{
						engine.closeOutbound();
						return status;
					}

					// Flip for unwrap, then compact so unconsumed bytes move to the front and the
					// buffer is back in write mode for the next read.
					ByteBufferHelper.flip(netInBuffer);
					result = engine.unwrap(netInBuffer, appInBuffer);
					log.debug("Handshake unwrap: status={} read={} res=[{}] net=[{}] app=[{}] keyops={}", status, read, result, netInBuffer, appInBuffer, key.interestOps());
					netInBuffer.compact();
					status = result.getHandshakeStatus();

					switch (result.getStatus())
					{
						case OK:
							if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
								scheduleDelegatedTasks(key);
							break;

						case BUFFER_UNDERFLOW:
							// Resize buffer if needed.
							int netLength = getPacketBufferSize2();
							// Growth is decided against netInBuffer's capacity, and it is
							// netInBuffer that is replaced with the larger buffer.
							if (netLength > netInBuffer.capacity())
							{
								// flip turns the compacted buffer back to read mode for the copy;
								// newBB ends in write mode after the copied bytes, the same state
								// compact left.
								ByteBuffer newBB = ByteBuffer.allocate(netLength);
								ByteBufferHelper.flip(netInBuffer);
								newBB.put(netInBuffer);
								netInBuffer = newBB;
							}

							SSLEngineResult.HandshakeStatus hsStatus = status;

							// Nothing read and nothing processed: wait for more data from the peer
							if ((read == 0) && (hsStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
									&& result.bytesProduced() == 0 && result.bytesConsumed() == 0)
							{
								log.debug("Handshake: waiting for data, read={} net=[{}] app=[{}]", read, netInBuffer, appInBuffer);
								waitingForData = true;
								throw new HandshakeWaitException("Waiting for data to read");
							}
							break;

						case CLOSED:
							engine.closeInbound();
							engine.closeOutbound();
							return status;
					}
			}
		} while (true);

		// Completed the handshake
		if (status == SSLEngineResult.HandshakeStatus.FINISHED)
		{
			waitingForData = false;

			// Leftover network bytes after FINISHED (application data read with the last handshake
			// messages) are passed once more to the engine; what it produces stays in appInBuffer.
			if (netInBuffer.remaining() > 0)
			{
				ByteBufferHelper.flip(netInBuffer);
				result = engine.unwrap(netInBuffer, appInBuffer);
				log.warn("Unwrap after handshake consumed={}, produced={}, status={}, handshake={}", result.bytesConsumed(), result.bytesProduced(), result.getStatus(), result.getHandshakeStatus());
				netInBuffer.compact();
			}

			// Buffers are not needed once handshaking is over, unless application data or
			// unconsumed network bytes wait in appInBuffer and netInBuffer for the reader
			if (appInBuffer.position() == 0 && netInBuffer.position() == 0)
			{
				netInBuffer = null;
				appInBuffer = null;
				netOutBuffer = null;
				appOutBuffer = null;
			}

			// getPeerPrincipal throws SSLPeerUnverifiedException when the peer has no verified
			// identity, before the verifier runs.
			SSLSession session = engine.getSession();
			log.debug("handshake finished cipher suite: {} hostname: {} session host: {} session principal: {}", session.getCipherSuite(), hostname, session.getPeerHost(), session.getPeerPrincipal().toString());

			String hostnameToVerify;

			if (useFixedHost)
				hostnameToVerify = "203.0.113.10"; // the fixed host IP
			else
				hostnameToVerify = hostname;

			// A rejected session notifies the listener with the checked name, only if it reports
			// itself active, then fails with SSLPeerUnverifiedException instead of returning a
			// status.
			if (!verifier.verify(hostnameToVerify, session))
			{
				if (listener.isActive())
					listener.onStateChanged(hostnameToVerify);

				throw new SSLPeerUnverifiedException("Hostname verification failed for " + hostnameToVerify);
			}
		}

		return status;
	}

	/**
	 * Stores hostname for verification and builds a client-mode engine from defaultContext,
	 * creating that context on first use. port is only checked for null, and each call replaces
	 * the engine.
	 */
	public void configure(String hostname, Integer port)
	{
		if (hostname == null || port == null)
			throw new NullPointerException("must set a hostname and/or port");

		if (defaultContext == null)
			initDefaultContext();

		this.hostname = hostname;
		engine = defaultContext.createSSLEngine();
		engine.setUseClientMode(true);
		engine.setEnabledProtocols(filterProtocols(engine.getEnabledProtocols()));
	}

	public boolean isWaitingForData()
	{
		return waitingForData;
	}

	/**
	 * Socket factory whose sockets come from createSocket2, so they get the same protocol
	 * filtering. Every socket is connected before it is returned. The layered createSocket opens a
	 * new connection in place of the given socket, and closes that socket when autoClose is set.
	 */
	public static class ConfiguredSocketFactory extends SSLSocketFactory implements HandshakeCompletedListener
	{
		public final SecureSockets.SocketPreparer configurer;
		public final SSLContext sslContext;

		/**
		 * sslContext1 is cast to SSLContext, so any other type fails with ClassCastException; a
		 * null is kept and createSocket2 then falls back to defaultContext or the platform
		 * factory.
		 */
		public ConfiguredSocketFactory(SecureSockets.SocketPreparer configurer, Object sslContext1)
		{
			// Allow null configurer
			this.configurer = configurer;
			this.sslContext = (SSLContext) sslContext1;
		}

		public final Socket connectTo(final InetSocketAddress addr) throws IOException
		{
			return createBoundSocket(null, addr);
		}

		/**
		 * The listener and configurer act on the unconnected socket, then the optional local bind
		 * runs, then the connect to remote.
		 */
		public final Socket createBoundSocket(InetSocketAddress local, final InetSocketAddress remote) throws IOException
		{
			SSLSocket sock = createSocket2(sslContext);
			sock.addHandshakeCompletedListener(this);

			if (configurer != null)
				configurer.prepare(sock, remote);

			if (local != null)
				sock.bind(local);

			sock.connect(remote);
			return sock;
		}

		/**
		 * With no context, every call builds and initializes a new TLS context with default key
		 * managers, trust managers and random source.
		 */
		public final SSLContext getSslContext() throws KeyManagementException, NoSuchAlgorithmException
		{
			SSLContext context = sslContext;

			if (context == null)
			{
				context = SSLContext.getInstance("TLS");
				context.init(null, null, null);
			}

			return context;
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
		{
			Socket sock = connectTo(new InetSocketAddress(host, port));

			if (autoClose)
				s.close();

			return sock;
		}

		@Override
		public String[] getDefaultCipherSuites()
		{
			try
			{
				return filterProtocols(getSslContext().getSocketFactory().getDefaultCipherSuites());
			}
			catch (Exception e)
			{
				throw new AssertionError(e.getMessage());
			}
		}

		@Override
		public String[] getSupportedCipherSuites()
		{
			try
			{
				return filterProtocols(getSslContext().getSocketFactory().getSupportedCipherSuites());
			}
			catch (Exception e)
			{
				throw new AssertionError(e.getMessage());
			}
		}

		@Override
		public void handshakeCompleted(final HandshakeCompletedEvent event)
		{
			SSLSession sess = event.getSession();

			if (log.isDebugEnabled())
			{
				log.debug("Handshake complete: protocol: {}, cipherSuite: {}", sess.getProtocol(), sess.getCipherSuite());
			}
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return connectTo(new InetSocketAddress(host, port));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return connectTo(new InetSocketAddress(host.getHostName(), port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
				throws IOException
		{
			final InetSocketAddress local = new InetSocketAddress(localHost, localPort);
			final InetSocketAddress remote = new InetSocketAddress(host, port);
			return createBoundSocket(local, remote);
		}

		@Override
		public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort)
				throws IOException {
			final InetSocketAddress local = new InetSocketAddress(localHost, localPort);
			final InetSocketAddress remote = new InetSocketAddress(host.getHostName(), port);
			return createBoundSocket(local, remote);
		}
	}
}
