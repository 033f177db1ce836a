/*
 * Sends DNS queries as HTTPS POST requests over one shared OkHttp client and hands the replies to
 * the inherited response handling. start() builds the client, a single response callback and a
 * reusable request builder. sendToServer() then optionally encrypts each query, sets per-request
 * headers and enqueues the call asynchronously, and results arrive in the callback rather than in
 * handleIncoming(). reconnect() drops the client and runs start() again. The client, callback and
 * builder are guarded by the object's monitor, while testReconnect is read without it so queries
 * are dropped until the next reconnect.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.utilities.exceptions.NotFoundException;

import app.bandwidth.SocketManager;
import com.velledex.cacheengine.manager.BondingConnectionManager;
import app.cache2.DcpCacheState;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;
import app.dcp.AddressResolver;
import dns.BaseDnsClient;
import dns.DnsQueryBuilder;
import dns.DnsResponseParser;
import app.dns2.NetworkController;
import app.dns2.NetworkController.SslContextProvider;
import app.headers.Headers2.HeaderName;

import opc.SocketWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Handshake;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * DNS client that sends queries over HTTPS using OkHttp.
 */
public class DnsOverHttpsClient extends BaseDnsClient {

  /**
   * Resolves hostnames for the OkHttp client.
   */
  public interface DnsResolver {
    /**
     * The OkHttp Dns hook in start() delegates to this method to resolve the server host. An
     * UnknownHostException thrown here fails the pending call and reaches the callback's
     * onFailure.
     */
    List resolve(String hostname) throws UnknownHostException;
  }

  public final DnsResolver dnsResolver;
  /** The bonding manager: binds the DoH sockets to the network of connectionType. */
  public final BondingConnectionManager pathManager;
  public final SocketManager vpnSocketProtector;
  /** Make volatile so updates are visible outside of synchronized methods. */
  public volatile boolean testReconnect = false;

  /**
   * Null until start() runs and again briefly during reconnect(); sendToServer() reads it under
   * the lock.
   */
  public OkHttpClient okHttpClient;
  /**
   * A single callback created in start() serves every enqueued request, so responses are not
   * matched to queries here.
   */
  public Callback dohCallback;
  /**
   * Shared by all sends and mutated by addAuthHeader and sendToServer; every mutation happens
   * under the object's monitor.
   */
  public Request.Builder requestBuilder;
  public MediaType mediaType;

  public DnsOverHttpsClient(
      InetSocketAddress vpnSocketAddress,
      InetSocketAddress remoteSocketAddress,
      ConnectionType vpnConnectionType,
      DnsQueryBuilder dnsQueryBuilder,
      DnsResponseParser dnsResponseParser,
      BondingConnectionManager pathManager,
      DcpCacheState cacheEngineContext,
      DnsProtocolConfig networkConfig,
      NetworkController authenticator,
      PreferenceApi moboSharedPrefs,
      AddressResolver proxyPlatform,
      SocketManager vpnSocketProtector,
      DnsResolver dnsResolver) {
    super(
        vpnSocketAddress,
        remoteSocketAddress,
        vpnConnectionType,
        dnsQueryBuilder,
        dnsResponseParser,
        cacheEngineContext,
        networkConfig,
        authenticator,
        moboSharedPrefs,
        proxyPlatform);
    // OkHttp's MediaType.get throws IllegalArgumentException for a malformed content type. The
    // check that follows also rejects a type whose parsed form does not print back exactly as
    // configured.
    mediaType = MediaType.get(networkConfig.getContentType());
    Preconditions2.checkWithFormat(
        mediaType.toString().equals(networkConfig.getContentType()),
        "Unexpected mismatch mediaType {} contentType {}",
        mediaType,
        networkConfig.getContentType());
    this.pathManager = pathManager;
    this.vpnSocketProtector = vpnSocketProtector;
    this.dnsResolver = dnsResolver;
  }

  /**
   * Clearing testReconnect lets sendToServer send again. Setting the client to null makes start()
   * pass its null test and rebuild the client, callback and builder; the old client is kept only
   * for the log line.
   */
  @Override
  public synchronized void reconnect() {
    if (testReconnect) {
      logger.warn("reconnect: clear testReconnect");
      testReconnect = false;
    }
    OkHttpClient oldClient = okHttpClient;
    okHttpClient = null;
    start();
    logger.warn("Reconnect: old client: {} new client: {}", oldClient, okHttpClient);
  }

  @Override
  public void sendToServer(final byte[] dnsRequest) {
    // While testReconnect is set, the query is dropped without any request being made, and only
    // the inherited sendFlag is set to true.
    if (testReconnect) {
      logger.warn("sendToServer: skip for testreconnect");
      sendFlag = true;
      return;
    }

    OkHttpClient client;
    // Takes the client under the lock, then enqueues outside it so a slow call does not block
    // reconnect.
    synchronized (this) {
      client = okHttpClient;
    }

    if (client != null) {
      Request request;
      synchronized (this) {
        // addAuthHeader may encrypt the query and also changes requestBuilder, so it must run
        // inside this lock.
        byte[] data = addAuthHeader(dnsRequest);

        // Remove-then-add ensures the shared builder carries only this body's length. For example,
        // a 33-byte body sent after a 50-byte one yields a single header with the value 33. The
        // length is taken after encryption, which may change the size.
        requestBuilder.removeHeader(HeaderName.CONTENT_LENGTH.getLowerName());
        requestBuilder.addHeader(HeaderName.CONTENT_LENGTH.getLowerName(), Integer.toString(data.length));
        // The builder is shared across calls, so it is mutated and built only under the lock.
        requestBuilder.post(RequestBody.create(data, mediaType));
        request = requestBuilder.build();
      }

      // enqueue returns at once; success or failure is delivered later to dohCallback on an OkHttp
      // thread.
      Call c = client.newCall(request);
      c.enqueue(dohCallback);
    } else {
      // Reached when start() has not built a client yet.
      Preconditions2.checkWithMessage(false, "Must call start first");
    }
  }

  /**
   * No-op, because DoH replies come through the OkHttp callback rather than from a socket read.
   */
  @Override
  public void handleIncoming(
      InetSocketAddress requestDestAddress,
      InetSocketAddress incomingDestAddress,
      ByteBuffer dnsResponseBuffer) {
    // Responses arrive through the OkHttp callback instead
  }

  /**
   * Builds a client only when none exists, so repeated calls are harmless. It returns true on
   * every path and sets started only when a client is built.
   */
  @Override
  public synchronized boolean start() {
    if (okHttpClient == null) {
      // HTTP/2 is preferred and HTTP/1.1 is the fallback. OkHttp requires HTTP/1.1 in the list
      // whenever HTTP/2 is offered without prior knowledge.
      ArrayList protocols = new ArrayList();
      protocols.add(Protocol.HTTP_2);
      protocols.add(Protocol.HTTP_1_1);
      OkHttpClient.Builder clientBuilder =
          new OkHttpClient()
              .newBuilder()
              .pingInterval(5, TimeUnit.SECONDS)
              .protocols(protocols);

      SocketFactory factory = null;
      X509TrustManager trustManager = null;
      // The authenticator may supply a socket factory and trust manager for this connectionType. A
      // NotFoundException leaves factory null, which selects the default path below.
      if (authenticator != null) {
        try {
          SslContextProvider ctxProvider = authenticator.getSslProvider(connectionType);
          factory = ctxProvider.getSocketFactory();
          trustManager = ctxProvider.getTrustManager();
        } catch (NotFoundException e) {
          // Ignore, will warn below.
        }
      }
      if (factory != null) {
        logger.warn("Using SocketFactory from authenticator");
        // OkHttp's socketFactory() rejects an SSLSocketFactory, so that case must go through
        // sslSocketFactory(), which also needs the trust manager.
        if (factory instanceof SSLSocketFactory) {
          Preconditions2.checkWithMessage(
              trustManager != null,
              "TrustManager required for SSLSocketFactory");
          clientBuilder.sslSocketFactory((SSLSocketFactory) factory, trustManager);
        } else {
          clientBuilder.socketFactory(factory);
        }
      } else {
        logger.warn("Using default SocketFactory");
        clientBuilder.socketFactory(createSocketFactory());
      }

      if (authenticator != null) {
        try {
          // Uses a verifier matched to the server host when the authenticator has one; otherwise
          // OkHttp's default stays.
          clientBuilder.hostnameVerifier(authenticator.getHostnameVerifier(getServerHost()));
        } catch (NotFoundException e) {
          // Keep the default hostname verifier
        }
      }

      // This replaces the 5-second interval set when the builder was made, because the last call
      // wins, so pings go every 60 seconds.
      clientBuilder.pingInterval(60, TimeUnit.SECONDS);
      // Routes OkHttp's lookup of the DoH server name through dnsResolver instead of the system
      // resolver.
      clientBuilder.dns(new Dns() {
                          @Override
                          public List lookup(String hostname) throws UnknownHostException {
                            return dnsResolver.resolve(hostname);
                          }
                        });

      okHttpClient = clientBuilder.build();
      logger.warn("Created client: {}", okHttpClient);

      // One response callback for all requests
      dohCallback =
          new Callback() {
            // Connection and I/O failures are reported through handleError with its first argument
            // set to true.
            @Override
            public void onFailure(Call call, IOException e) {
              logger.warn("DOH: Failed okhttp response", e);
              handleError(true, e);
            }

            // When the developer preference is set, the real response is ignored and a simulated
            // SSLHandshakeException goes to handleError instead.
            @Override
            public void onResponse(Call call, Response response) throws IOException {
              if (moboSharedPrefs.getBoolean(PrefKey.SIMULATE_DOH_SSL_HANDSHAKE_EXCEPTION)) {
                IOException dohEx = new SSLHandshakeException("Dev option set to simulate DOH exception SSLV3_ALERT_CLOSE_NOTIFY");
                logger.warn("SIMULATE_DOH_SSL_HANDSHAKE_EXCEPTION call={}, e={}", call.request().body().toString(), dohEx.getMessage());
                handleError(true, dohEx);
                return;
              }
              if (logger.isDebugEnabled() && response.handshake() != null) {
                Handshake hs = response.handshake();
                logger.trace(
                    "DOH: handshake tlsVersion: {}, cipherSuite: {}",
                    hs.tlsVersion(),
                    hs.cipherSuite());
              }
              if (response.protocol() != Protocol.HTTP_2) {
                logger.info("DOH: got {} response", response.protocol());
              }
              // Passes the status code, a header lookup and the body bytes to handleResponse; a
              // null body is skipped. The finally block closes the response even if handleResponse
              // throws, which frees its connection.
              try {
                ResponseBody body = response.body();
                if (body != null) {
                  handleResponse(response.code(), response::header, body.bytes());
                }
              } finally {
                response.close();
              }
            }
          };

      // A fresh builder gets the fixed headers once. Content-Length and the auth status header are
      // replaced per request in sendToServer and addAuthHeader.
      requestBuilder = new Request.Builder().url(serverUrl);
      addHeaders();

      started = true;
    }

    return true;
  }

  // Encrypts the request and sets the auth header when authentication is enabled
  public final byte[] addAuthHeader(byte[] dnsRequest) {
    // Requires requestBuilder to exist, so start() must run first, and callers must hold the
    // monitor as sendToServer does. If the status header name is known but no local address is
    // available yet, sendFlag is set to false but the encrypted bytes are still returned and sent
    // without that header.
    if (isAuthenticationEnabled()) {
      dnsRequest = authenticator.encrypt(dnsRequest, 0, true, null);
      String statusHeader = authenticator.getStatus();
      if (statusHeader != null) {
        String localAddress = authenticator.getLocalAddress();
        if (localAddress != null) {
          requestBuilder.removeHeader(statusHeader);
          requestBuilder.addHeader(statusHeader, localAddress);
        } else {
          logger.warn("Expected auth header, waiting for authentication completion");
          sendFlag = false;
        }
      }
    }

    return dnsRequest;
  }

  /**
   * Only the no-argument createSocket works. OkHttp creates an unconnected socket through it and
   * connects it itself, so every other overload fails its check.
   */
  public SocketFactory createSocketFactory() {
    return new SocketFactory() {

      @Override
      public Socket createSocket() {
        Socket s = new Socket();
        // Binds the socket to the path for connectionType, using the port from vpnSocketAddress.
        pathManager.matchSocket(new SocketWrapper(s), connectionType, vpnSocketAddress.getPort());
        // Passes if the socket is protected from the VPN or if any positive VPN-revoked timestamp
        // is stored; a stored 0 with a failed protect fails the check.
        Preconditions2.check(
            vpnSocketProtector.protectSocket(s, remoteSocketAddress)
                || moboSharedPrefs.getLong(PrefKey.VPN_REVOKED_TIMESTAMP) > 0L);
        return s;
      }

      @Override
      public Socket createSocket(String host, int port) {
        Preconditions2.checkWithMessage(false, "not used by okhttp");
        return null;
      }

      @Override
      public Socket createSocket(String host, int port, InetAddress localHost, int localPort) {
        Preconditions2.checkWithMessage(false, "not used by okhttp");
        return null;
      }

      @Override
      public Socket createSocket(InetAddress host, int port) {
        Preconditions2.checkWithMessage(false, "not used by okhttp");
        return null;
      }

      @Override
      public Socket createSocket(
          InetAddress address, int port, InetAddress localAddress, int localPort) {
        Preconditions2.checkWithMessage(false, "not used by okhttp");
        return null;
      }
    };
  }

  /**
   * Must run after requestBuilder is created. It uses addHeader, not replacement, so it is called
   * only on a fresh builder to avoid duplicate headers.
   */
  public final void addHeaders() {
    Preconditions2.check(requestBuilder != null);
    for (Map.Entry e : (Set<Map.Entry>) getHeaders()) {
      requestBuilder.addHeader((String) e.getKey(), (String) e.getValue());
    }
  }
}
