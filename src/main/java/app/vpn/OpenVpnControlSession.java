/*
 * Runs the client side of an OpenVPN control session over TCP. connect opens a socket to each
 * configured remote in turn. A receive loop then alternates between sending what the current
 * SessionState calls for and reading one length-prefixed frame, which goes to control or data
 * handling. Control packets move sessionState through the hard-reset exchange, the TLS handshake
 * carried in P_CONTROL_V1 payloads via CryptoHelperAPI, the key method 2 client options, the
 * server key message and the push request and reply, after which listeners receive the parsed
 * options. The handshake runs on the caller's thread until SERVEROPTIONS_RECEIVED, then the loop
 * continues on a single-thread scheduler until the socket closes. disconnect returns every
 * connection field to null and the state to UNINITIALIZED, which connectSocket requires.
 */
package app.vpn;

import app.bandwidth.SocketManager;
import app.cache3.CacheUtils;
import cipher.DefaultCipherContext;
import cipher.GcmCipherContext;
import cipher.KeyMethod;
import client.ClientContext;
import com.velledex.apache.commons.StringUtils;
import com.velledex.common.config.OpenVpnOutsideProtocolConfig;
import com.velledex.common.config.OutsideProtocolConfig;
import com.velledex.common.crypto.CryptoHelperAPI;
import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.CryptoException;
import com.velledex.utilities.exceptions.FatalError;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.InetHelper;
import com.velledex.web.net.SecureSockets;
import app.otp.NamedThreadFactory;
import keyexchange.ServerKey;
import keyexchange.ServerKeyParser;
import app.vpn.ControlMessage.PushControlReply;
import app.vpn.ProtocolPacket.Opcode;
import app.core.Preconditions2;
import app.core.TaskScheduler;
import app.core.TaskScheduler2.TaskFuture;
import app.core.TextUtils2;
import vpncrypto.CipherContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * OpenVPN client control session over a TCP socket.
 * <p>
 * Runs the TLS handshake and the key method 2 exchange with the server, sends
 * push requests until the server options arrive, and carries data channel
 * packets once a cipher context is set up.
 */
public class OpenVpnControlSession {
  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(OpenVpnControlSession.class.getSimpleName());
  /**
   * Shared source of random material; each buildClientOptions call creates a fresh KeyMethod from
   * it.
   */
  public static final SecureRandom random = new SecureRandom();

  /**
   * True while connect runs the handshake. It makes a second connect return early, gates the
   * handshake timeout and the push requests, and is cleared in connect's finally block.
   */
  public boolean connecting;
  /**
   * Set by stop and not cleared anywhere in this class; once true, connect returns at once and a
   * failed handshake schedules no reconnect.
   */
  public boolean stopped;
  /**
   * Counts connect calls; each handshake timer captures the value, so a timer left from an earlier
   * attempt does nothing once a newer attempt has started.
   */
  private int connectAttempt;

  public static final long RECONNECT_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(5);
  public static final long HANDSHAKE_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60);

  /**
   * Current handshake step; range checks compare states by the enum's declaration order through
   * compareStateTo.
   */
  public SessionState sessionState = SessionState.UNINITIALIZED;
  public Socket socket;
  public BufferedOutputStream socketOutput;
  public BufferedInputStream socketInput;
  public ControlMessage controlChannel;
  public DataMessage dataChannel;
  /**
   * Opaque TLS handle from CryptoHelperAPI, created by initSslContext when the server's hard reset
   * arrives and released by releaseSslContext.
   */
  public Object sslContext;
  public final CryptoHelperAPI cryptoHelper;
  public final VpnSocketFactory socketFactory;
  public final OpenVpnOutsideProtocolConfig config;
  public final TrafficMonitor trafficMonitor;
  public KeyMethod keyMethod;
  /**
   * DefaultCipherContext.INSTANCE stands for no data cipher; hasDataCipher compares against it,
   * and setCipher replaces it for AES-256-GCM.
   */
  public CipherContext cipherContext = DefaultCipherContext.INSTANCE;

  /**
   * Raw list of IfconfigOptionsListener, guarded by synchronizing on the list itself.
   */
  public final List listeners = new ArrayList();
  public TaskFuture pingTask;
  /**
   * Receives the payloads of data channel packets that are not pings.
   */
  public SimpleCallbackAPI pingCallback;

  public ScheduledExecutorService scheduler;
  /**
   * Wall time of the last control packet handled without error; connectSocket resets it to 0, and
   * the push-request task disconnects after 60 s without one.
   */
  public long lastActivityMillis;
  public final VpnCallbacks vpnCallbacks;
  public final ClientContext clientInfo;
  /**
   * Session id taken from the server's hard reset; parsePacket rejects other control packets whose
   * id differs, and outgoing control and ack packets carry it.
   */
  public byte[] serverSid;
  /**
   * Zero-terminated request payload; schedulePushRequest encrypts it through the TLS session on
   * every retry.
   */
  public static final byte[] PUSH_REQUEST_BYTES = {
      0x50, 0x55, 0x53, 0x48, 0x5f, 0x52, 0x45, 0x51, 0x55, 0x45, 0x53, 0x54,
      0x00
  };

  /**
   * Stores collaborators only; nothing connects until connect is called.
   */
  public OpenVpnControlSession(OpenVpnOutsideProtocolConfig config,
                               CryptoHelperAPI cryptoHelper,
                               VpnSocketFactory socketFactory,
                               ClientContext clientInfo,
                               VpnCallbacks vpnCallbacks,
                               TrafficMonitor trafficMonitor) {

    this.config = config;
    this.cryptoHelper = cryptoHelper;
    this.socketFactory = socketFactory;
    this.vpnCallbacks = vpnCallbacks;
    this.clientInfo = clientInfo;
    this.trafficMonitor = trafficMonitor;
  }

  /**
   * Chooses the outgoing packets from sessionState and advances the state, so each receive-loop
   * pass sends the next handshake step once. START sends the hard reset, RESET_RECEIVED sends the
   * ClientHello, and SERVERHELLO_RECEIVED sends the encrypted client options. Any other state
   * sends pending acks. NotFoundException means nothing is ready, and receiveAndProcess only logs
   * it.
   */
  public final List buildOutgoingMessages() throws NotFoundException {
    List bufferHolder = new LinkedList();

    switch (sessionState) {
      case START:
        bufferHolder.add(ControlMessage.encodeMessage(
            Opcode.P_CONTROL_HARD_RESET_CLIENT_V2, controlChannel, null, serverSid));
        sessionState = SessionState.RESET_SENT;
        break;

      case RESET_RECEIVED:
        ByteBuffer b = readClientHello();
        bufferHolder.add(ControlMessage.encodeMessage(
            Opcode.P_CONTROL_V1, controlChannel, b, serverSid));
        sessionState = SessionState.CLIENTHELLO_SENT;
        break;

      case SERVERHELLO_RECEIVED:
        try {
          // While the TLS handshake is unfinished, encryptToCipherText throws NotFoundException,
          // which is not caught here. The state stays SERVERHELLO_RECEIVED and the next loop pass
          // tries again.
          List encryptedSessionState = buildClientOptions();
          if (encryptedSessionState.size() == 0) {
            throw new NotFoundException("OVPN still handshaking, skip client options: state=" + sessionState);
          }
          // HANDSHAKE_DONE lasts only until encoding finishes; the state then moves to
          // CLIENTOPTIONS_SENT, which handleKeyMethodMessage waits for.
          sessionState = SessionState.HANDSHAKE_DONE;

          LOG.warn("OVPN first encrypt, handshake done");
          bufferHolder = ControlMessage.encodeAll(
              Opcode.P_CONTROL_V1, controlChannel, encryptedSessionState, serverSid);

          sessionState = SessionState.CLIENTOPTIONS_SENT;
        } catch (InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
          // Only crypto failures raise the crypto-failed flag. Every listed error becomes
          // IllegalStateException, which escapes the handshake, and connect answers it with a
          // reconnect after RECONNECT_DELAY_MILLIS.
          if (e instanceof CryptoException) {
            vpnCallbacks.setCryptoFailed(true);
          }
          throw new IllegalStateException("OVPN unexpected error encrypting client options: " + e.getMessage());
        }
        break;

      default:
        // Acks queued by handleControlPacket go out here when the state needs no handshake packet.
        if (controlChannel.ackIds.size() > 0) {
          ByteBuffer buffer = ControlMessage.encodeAck(controlChannel, serverSid);
          bufferHolder.add(buffer);
        } else {
          throw new NotFoundException("Nothing to send: state=" + sessionState);
        }
    }
    return bufferHolder;
  }

  /**
   * Reads the decrypted bytes as UTF-8 from index 0, dropping the last byte. A PUSH_REPLY sets
   * SERVEROPTIONS_RECEIVED, which ends the handshake loop, reports auth status 0 and passes any
   * parsed options to listeners. AUTH_FAILED reports -1 and throws IOException, which escapes
   * receiveAndProcess and runReceiveLoop, so connectToAnyRemote moves to the next address. Any
   * other text returns false.
   */
  public final boolean handleControlMessage(ByteBuffer decryptedBuffer)
      throws CryptoException, InvalidInputException, IOException, ClassNotFoundException {
    String contrlMsg =
        new String(decryptedBuffer.array(), 0, decryptedBuffer.limit() - 1, StandardCharsets.UTF_8);

    LOG.warn("OVPN: got control message: {}", contrlMsg);

    if (PushControlReply.PUSH_REPLY.matchesPrefix(contrlMsg)) {
      IfconfigOptions ifconfigOptions =
          new PushReplyParser(this).parsePushReply(contrlMsg);
      sessionState = SessionState.SERVEROPTIONS_RECEIVED;
      vpnCallbacks.setAuthStatus(0);

      if (null != ifconfigOptions) {
        notifyOptionsChanged(ifconfigOptions);
      }
      return true;
    } else if (PushControlReply.AUTH_FAILED.matchesPrefix(contrlMsg)) {
      vpnCallbacks.setAuthStatus(-1);
      throw new IOException("Auth failed");
    }

    return false;
  }


  /**
   * Tries the key method parser first and the control text parser second; the first one that
   * accepts the buffer wins.
   */
  public final void handleDecryptedData(ByteBuffer decryptedBuffer)
      throws CryptoException, InvalidInputException, IOException, ClassNotFoundException {
    if (handleKeyMethodMessage(decryptedBuffer)) {
      LOG.warn("OVPN Handled key method msg");
    } else if (handleControlMessage(decryptedBuffer)) {
      LOG.warn("OVPN Handled control channel msg");
    } else { // just ignore the other key method and control channel msgs
      LOG.warn("OVPN ignoring decrypted {} bytes, state={}", decryptedBuffer.limit(),
          sessionState);
    }
  }


  /**
   * Pings are only logged; any other payload goes to the callback set by setPingCallback, or is
   * dropped when none is set.
   */
  public final void handleDataChannelPacket(DataMessage message) {
    if (message.isPing()) {
      LOG.debug("OVPN got ping");
    } else {
      if (null != pingCallback)
        pingCallback.callback(message.payload);
    }
  }

  /**
   * @return true if the buffer held the server's key method message,
   * otherwise false.
   */
  public final boolean handleKeyMethodMessage(ByteBuffer buffer) {
    // The server's key method message is expected only right after the client options are sent; in
    // any other state the buffer is left for handleControlMessage.
    if (sessionState != SessionState.CLIENTOPTIONS_SENT) {
      return false;
    }

    try {
      ServerKey b = ServerKeyParser.parse(buffer);
      // The server's pre-master and random complete the KeyMethod built in buildClientOptions,
      // which setCipher later uses to build the data cipher.
      keyMethod.setServerKeys(b.getPreMaster(), b.getRandom());
      sessionState = SessionState.SERVERKEY_RECEIVED;

      // From here a push request goes out every 5 s until the state leaves SERVERKEY_RECEIVED.
      schedulePushRequest();
      return true;
    } catch (InvalidInputException e) {
      // the message was not for us
      return false;
    }
  }

  /**
   * Handles one parsed control packet. It queues the packet id for ack and advances the handshake
   * by opcode and state. It then stamps lastActivityMillis and records or checks the server
   * session id. An exception thrown inside the switch skips both of those final steps.
   */
  public final void handleControlPacket(ControlMessage message)
      throws CryptoException, InvalidInputException, IOException {

    Opcode opcode = message.opcode;
    // Every packet except an ack must be acknowledged; flushAcks sends the ids after the frame, or
    // buildOutgoingMessages sends them when no handshake packet is due.
    if (opcode != Opcode.P_ACK_V1) {
      controlChannel.ackIds.add(message.packetIdCounter.intValue());
      LOG.debug("OVPN ack list: {}", controlChannel.ackIds);
    }

    switch (opcode) {
      case P_ACK_V1:
        // acks from the server need no further handling
        break;

      case P_CONTROL_V1:
        // A P_CONTROL_V1 that arrives before the ClientHello is sent fails here.
        // SERVERKEY_RECEIVED passes, since its ordinal (5) is above CLIENTHELLO_SENT (4).
        Preconditions2.checkState(sessionState.compareStateTo(SessionState.CLIENTHELLO_SENT) >= 0);

        switch (sessionState) {
          // The first TLS record from the server moves the state on and is then fed to the TLS
          // engine, like every later record that arrives before the client options are built.
          case CLIENTHELLO_SENT:
            sessionState = SessionState.SERVERHELLO_RECEIVED;
            // fall through
          case SERVERHELLO_RECEIVED:
            if (!processServerHello(message)) {
              LOG.error("OVPN handshake ServerHello bad, restarting: msg={}", message);
              throw new InvalidInputException("ServerHello bad");
            }
            break;
          // After the client options, payloads carry TLS application data: first the key method
          // reply, then control text such as PUSH_REPLY.
          case CLIENTOPTIONS_SENT:
          case HANDSHAKE_DONE:
          case SERVERKEY_RECEIVED:
            try {
              ByteBuffer decryptedBuffer = decryptPacket(message);
              if (decryptedBuffer.hasRemaining()) {
                LOG.debug("OVPN decrypted {} bytes: {}", decryptedBuffer.limit(),
                    LOG.isTraceEnabled() ? TextUtils2.bufferToHex(decryptedBuffer) : "");
                handleDecryptedData(decryptedBuffer);
              }
            } catch (NotFoundException e) {
              LOG.debug("OVPN decrypt underflow");
            } catch (InvalidInputException | ClassNotFoundException | OutOfMemoryError e) {
              LOG.error("OVPN decrypt failed, ignoring: {}", e.getMessage());
            }
            break;
          case START:
          case RESET_SENT:
          case RESET_RECEIVED:
          case SERVEROPTIONS_RECEIVED:
          case END_UNREACHABLE:
          case UNINITIALIZED:
          default:
            LOG.error("Invalid control msg: state={} msg={}", sessionState, message);
        }
        break;

      // The server reset answers our hard reset and starts a fresh TLS context; serverSid is taken
      // from it after the switch.
      case P_CONTROL_HARD_RESET_SERVER_V2:
        if (sessionState == SessionState.RESET_SENT) {
          sessionState = SessionState.RESET_RECEIVED;
          initSslContext();
        } else {
          throw new IllegalStateException("OVPN received unexpected " + Opcode.P_CONTROL_HARD_RESET_SERVER_V2);
        }
        break;

      default:
        Preconditions2.checkState(false, "Unsupported control msg: state=" + sessionState + ": " + message);
        break;
    }

    // Only packets handled without exception count as activity for the push-request timeout.
    lastActivityMillis = System.currentTimeMillis();

    // The hard reset is the one packet that may bring a new server id; for any other packet a
    // mismatch is only logged, since parsePacket has already checked it.
    if (message.opcode == Opcode.P_CONTROL_HARD_RESET_SERVER_V2) {
      LOG.warn("OVPN new session: server sid={}", message.localSessionId);
      serverSid = message.localSessionId;
    } else if (!Arrays.equals(message.localSessionId, serverSid)) {
      LOG.error("Unexpected server SID: expected={} received={}",
          serverSid, message.localSessionId);
    }
  }

  /**
   * attempts to parse out one complete frame of encapsulated OpenVPN data, and
   * pass it into the handshake handler.
   *
   * @return the message length read from the frame header
   */
  public final int processFrame(byte[] buf, int pos)
      throws CryptoException, InvalidInputException, IOException, ClassNotFoundException {
    // Reads a two-byte length at pos. With pos 0 and a length of 42, packetEnd is 44, which must
    // not exceed buf.length. A zero length is rejected, and a frame that runs past buf fails
    // before any parsing.
    int msgLenEnd = pos + 2;
    if (msgLenEnd > buf.length) {
      throw new InvalidInputException("pos " + pos + " > " + buf.length);
    }

    byte[] msgLenRaw = Arrays.copyOfRange(buf, pos, msgLenEnd);
    int msgLen = (int)InetHelper.bytesToLong(msgLenRaw);
    if (msgLen <= 0) {
      throw new InvalidInputException("Negative msg length: " + msgLen + " <= 0");
    }

    int packetEnd = msgLenEnd + msgLen;
    if (packetEnd > buf.length) {
      throw new InvalidInputException("Excessive msg length: " + msgLen + " > "
          + buf.length + "-" + pos);
    }

    try {
      ByteBuffer byteBuffer = ByteBuffer.wrap(buf, pos, packetEnd);
      ProtocolPacket message = parsePacket(byteBuffer);
      LOG.debug("Got OVPN msg {}: opcode={} state={} {}",
          (message.isControl() ? "control" : "data"), sessionState,
          message.opcode, (LOG.isTraceEnabled() ? message : " len=" + packetEnd));

      // Control packets drive the handshake and data packets go to the data handler; any other
      // kind is ignored.
      if (message.isControl()) {
        handleControlPacket((ControlMessage) message);
      } else if (message.isData()) {
        handleDataChannelPacket((DataMessage) message);
      }
    } catch (IndexOutOfBoundsException e) {
      // Index errors while parsing are logged rather than thrown, and the length is still
      // returned.
      LOG.error("Bad OVPN data: pos={} msgLen={} length={}", pos, msgLen, buf.length);
    }

    return msgLen;
  }

  /**
   * Tries each configured remote in order and runs the whole handshake on this thread; the first
   * remote to reach SERVEROPTIONS_RECEIVED ends the loop. An IOException on any address but the
   * last disconnects, putting the state back to UNINITIALIZED as connectSocket requires, and the
   * loop moves on. On the last address the exception is rethrown. Runtime exceptions are not
   * caught here.
   */
  public final void connectToAnyRemote(SecureSockets.SocketConnector socketFactory)
      throws InvalidInputException, IOException {
    if (!config.isOption_remoteSet()) {
      throw new InvalidInputException("OVPN option_remote list of addresses is empty.");
    }

    final InetSocketAddress[] remoteAddresses = config.getOption_remote();

    for (int i = 0; i < remoteAddresses.length; i++) {
      InetSocketAddress remoteAddr = remoteAddresses[i];
      try {
        // build and connect, sending handshake
        LOG.warn("OVPN init socket: {}", remoteAddr);
        connectSocket(socketFactory, remoteAddr);

        // run initial handshake in receive loop until the server options arrive
        runReceiveLoop(SessionState.SERVEROPTIONS_RECEIVED);
        break; // we connected
      } catch (IOException e) {
        if (i == remoteAddresses.length - 1) {
          // out of addresses
          throw e;
        }

        // Try next address
        disconnect();
        LOG.error("OVPN failed to connect to " + remoteAddr + ", trying next", e);
      }
    }
  }

  /**
   * Opens the TCP socket and resets per-connection state. It requires connect to be in progress
   * and every connection field cleared, as disconnect leaves them. The scheduler is created once
   * and reused across reconnects.
   */
  public final void connectSocket(SecureSockets.SocketConnector socketConnector,
                                  InetSocketAddress remoteAddr)
      throws IOException {

    Preconditions2.checkState(connecting && sessionState == SessionState.UNINITIALIZED && socket == null
        && sslContext == null && controlChannel == null && dataChannel == null && socketInput == null
        && socketOutput == null);

    synchronized (this) {
      if (scheduler == null) {
        scheduler = Executors.newSingleThreadScheduledExecutor(
            new NamedThreadFactory("OpenVPN", Thread.NORM_PRIORITY));
      }
    }

    // Passed as both timeout arguments of the socket factory, in milliseconds.
    int timeout = 30000;

    // establish socket connection. No error handling here, allow exceptions to propagate
    Socket newSocket = SecureSockets.createSocketWithConnector(
        remoteAddr.getHostString(), remoteAddr.getPort(), false, timeout,
        timeout, socketConnector);

    // The fields are set under the object lock, which disconnect also holds, so the two cannot
    // interleave.
    synchronized (this) {
      try {
        socketOutput = new BufferedOutputStream(newSocket.getOutputStream());
        socketInput = new BufferedInputStream(newSocket.getInputStream());
      } catch (IOException e) {
        // If a stream cannot be opened, the new socket is closed and the state stays
        // UNINITIALIZED, ready for the next address.
        socketOutput = null;
        socketInput = null;
        try {
          newSocket.close();
        } catch (IOException closeError) {
          LOG.error("Error closing socket: {}", closeError.getMessage());
        }
        throw e;
      }
      sessionState = SessionState.START;
      socket = newSocket;
      vpnCallbacks.setRemoteAddress(remoteAddr.toString().replaceAll("/", ""));
      controlChannel = new ControlMessage(config);
      dataChannel = new DataMessage();
      // 0 marks that no control packet has been handled yet on this connection.
      lastActivityMillis = 0;
    }
  }

  /**
   * Replaces any previous TLS context with a new one, adds the configured inline CA lines joined
   * by newlines, and initialises it. Certificate and crypto errors set the crypto-failed flag.
   * Every error becomes IllegalStateException, which escapes the handshake, and connect answers it
   * with a delayed reconnect.
   */
  public final synchronized void initSslContext() {
    releaseSslContext();
    try {
      sslContext = cryptoHelper.getSSLContext(null);
      if (config != null && config.getOption_ca() != null) {
        String inlineCA = StringUtils.join(config.getOption_ca(), "\n");
        if (!cryptoHelper.addCACerts(sslContext, inlineCA)) {
          LOG.error("Invalid CA certs: {}", inlineCA);
          throw new CertificateException("Unable to add CA cert to ssl context");
        }
      }
      cryptoHelper.init(sslContext);
      vpnCallbacks.setCryptoFailed(false);

    } catch (CertificateException | CryptoException e) {
      vpnCallbacks.setCryptoFailed(true);
      throw new IllegalStateException("Init crypto CA cert failure: " + e.getMessage());
    } catch (IOException | ClassNotFoundException | InvalidInputException | OutOfMemoryError e) {
      throw new IllegalStateException("Unexpected error: " + e.getMessage());
    }
  }

  public boolean isSocketOpen() {
    return null != socket && socket.isConnected() && !socket.isClosed();
  }

  /**
   * True once setCipher has installed a data cipher other than the default.
   */
  public final boolean hasDataCipher() {
    return cipherContext != DefaultCipherContext.INSTANCE;
  }

  /**
   * Ready means an open socket with the options received; receiveAndProcess reports this to
   * vpnCallbacks before every read.
   */
  public boolean isReadyForTraffic() {
    return isSocketOpen() && sessionState == SessionState.SERVEROPTIONS_RECEIVED;
  }

  /**
   * Pulls the TLS engine's pending outbound bytes, the ClientHello, into a 4096-byte buffer
   * trimmed to the count read. No bytes, or any error, becomes IllegalStateException.
   */
  public final ByteBuffer readClientHello() {
    try {
      ByteBuffer buf = ByteBuffer.allocate(4096);
      int readBytes = cryptoHelper.readSession(sslContext, true, buf);

      if (readBytes <= 0) {
        throw new InvalidInputException("ClientHello not available");
      }
      ByteBufferHelper.limit(buf, readBytes);

      return buf;
    } catch (InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
      throw new IllegalStateException("Unexpected error: " + e.getMessage());
    }
  }

  /**
   * Builds the key method 2 message in a 4096-byte buffer. It holds four zero bytes, the method
   * byte 2, the KeyMethod id, pre-master and random, then four strings written by putString:
   * options, user, password and peer info. The plaintext is encrypted through the TLS session into
   * records for encodeAll. The precondition admits only SERVERHELLO_RECEIVED, the one state
   * between its bounds.
   */
  public final List buildClientOptions()
      throws CryptoException, InvalidInputException, NotFoundException, ClassNotFoundException {

    Preconditions2.checkState(sessionState.compareStateTo(SessionState.SERVERHELLO_RECEIVED) >= 0 &&
        sessionState.compareStateTo(SessionState.HANDSHAKE_DONE) < 0);

    ByteBuffer buffer = ByteBuffer.allocate(4096);
    buffer.putInt(0); // placeholder for the 32 bits of 0
    buffer.put((byte) 0x02); // key method 2

    // Each call makes a new KeyMethod, so a retry after underflow sends fresh key material, and
    // the KeyMethod from the failed call is dropped.
    keyMethod = new KeyMethod(random);
    buffer.put(keyMethod.getKeyMethodId());
    buffer.put(keyMethod.getKeySource().getPreMaster());
    buffer.put(keyMethod.getKeySource().getRandom());

    LOG.debug("OVPN openVpnConfig={}", config);
    String serverOptions =
        "V4,dev-type tun,link-mtu 1507,tun-mtu 1500,proto TCPv4_CLIENT," +
            "cipher [null-cipher],auth [null-digest],keysize 0,key-method 2,tls-client";
    putString(buffer, serverOptions);

    // A null user or password is written as a zero length by putString.
    String username = config.getUser();
    putString(buffer, username);

    String pwd = config.getPass();
    putString(buffer, pwd);

    String peerInfo = "IV_TCPNL=1\n" +
        "IV_PROTO=54\n" +
        "IV_LZ4=1\n" +
        "IV_LZ4v2=1\n" +
        "IV_LZO=1\n" +
        "IV_COMP_STUB=1\n" +
        "IV_COMP_STUBv2=1\n" +
        "IV_SSO=openurl,webauth,crtext\n";

    // Each peer info line is KEY=value ending in a newline; the whole block goes out as one
    // string.
    peerInfo += "IV_VER=" + Platform.getCurrentVersion() + "\n";

    peerInfo += "IV_PLAT=" + Platform.getOSName().toLowerCase() + "\n";
    peerInfo += "IV_GUI_VER=" + clientInfo.getGuiName() + " " + clientInfo.getGuiVersion() + "\n";
    peerInfo += "IV_PLAT_VER=" + clientInfo.getPlatformVersion() + " " + clientInfo.getPlatformArch() + "\n";
    peerInfo += "IV_CIPHERS=" + config.getOption_cipher() + "\n";

    putString(buffer, peerInfo);
    return encryptToCipherText(buffer);
  }

  /**
   * Copies the listener list under its lock and calls the listeners outside it, in registration
   * order. Listeners added during a notification are called from the next one on.
   */
  public void notifyOptionsChanged(IfconfigOptions ifconfigOptions) {
    LOG.warn("notifyIfconfigOptionsChanged: got options {}", ifconfigOptions);

    List listeners;
    synchronized (this.listeners) {
      listeners = new ArrayList(this.listeners);
    }

    for (Iterator i = listeners.iterator(); i.hasNext(); ) {
      ((IfconfigOptions.IfconfigOptionsListener) i.next()).onConfigured(ifconfigOptions);
    }
  }

  /**
   * Does nothing when either the manager or the socket is null; failures, including an unconnected
   * socket, are logged rather than thrown.
   */
  public void protectSocket(SocketManager protector) {
    if (protector != null && socket != null) {
      try {
        Preconditions2.checkState(socket.getRemoteSocketAddress() != null &&
            socket.getRemoteSocketAddress() instanceof InetSocketAddress, "Socket not connected");

        boolean isProtected = protector.protectSocket(socket, (InetSocketAddress) socket.getRemoteSocketAddress());
        LOG.warn("protectSocket: {}", isProtected);
      } catch (Exception e) {
        LOG.error("Unable to protect socket", e);
      }
    }
  }

  /**
   * Parses without the session id check; sendPacket uses it only to describe packets in its logs.
   */
  public final ProtocolPacket decodePacket(ByteBuffer buffer)
      throws CryptoException, InvalidInputException, ClassNotFoundException {
    return ProtocolPacket.parsePacket(buffer, cipherContext);
  }

  /**
   * Parses a packet and validates the session ID if it is a control packet
   */
  public final ProtocolPacket parsePacket(ByteBuffer buffer)
      throws CryptoException, InvalidInputException, ClassNotFoundException {
    ProtocolPacket message = ProtocolPacket.parsePacket(buffer, cipherContext);
    if (message.isControl()) {
      ControlMessage controlMsg = (ControlMessage) message;
      // The hard reset is exempt because it is the packet that supplies serverSid.
      if (controlMsg.opcode != Opcode.P_CONTROL_HARD_RESET_SERVER_V2 &&
          !Arrays.equals(controlMsg.localSessionId, serverSid)) {
        throw new InvalidInputException("Session ID invalid for ack: expected="
            + Arrays.toString(serverSid)
            + " got=" + Arrays.toString(controlMsg.remoteSessionId));
      }
    }
    return message;
  }

  /**
   * Feeds a ServerHello-phase TLS record to the engine. Any error yields false, which
   * handleControlPacket turns into InvalidInputException, and receiveAndProcess logs that.
   */
  public final boolean processServerHello(ControlMessage message) {
    LOG.info("OVPN processing ServerHello: {}", message);
    try {
      cryptoHelper.writeSession(sslContext, false,
          ByteBuffer.wrap(message.payload));
      return true;
    } catch (InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
      return false;
    }
  }

  /**
   * Repeats the steps send, read one frame, flush acks until sessionState reaches
   * targetSessionState by ordinal. When the socket captured at entry closes, the loop stops early,
   * and the state must then equal the target exactly or IOException is thrown. A failed read, or a
   * disconnect that nulls the input stream, also ends the loop with IOException.
   */
  public void runReceiveLoop(SessionState targetSessionState) throws IOException {
    try {
      LOG.warn("OVPN receive loop starting: {}", this);

      Preconditions2.checkState(sessionState.compareStateTo(SessionState.UNINITIALIZED) > 0);

      // The socket is read once, so a later disconnect that nulls the field cannot cause a null
      // dereference inside the loop.
      Socket theSocket = socket;

      if (null == theSocket) {
        throw new IOException("Socket closed, aborting receive loop");
      }

      while (sessionState.compareStateTo(targetSessionState) < 0) {

        receiveAndProcess();
        if (theSocket.isClosed()) {
          LOG.warn("OVPN control socket closed: state={} connected={}",
              sessionState, theSocket.isConnected());
          break; // out of loop
        }
        flushAcks();
      }

      if (sessionState != targetSessionState) {
        throw new IOException("OVPN receive loop failed: " + sessionState + " != " + targetSessionState);
      }

      // success
    } finally {
      LOG.warn("OVPN receive loop ending: {}", this);
    }
  }

  /**
   * Tears down the current connection first so connectSocket finds cleared fields; connect then
   * returns at once if stopped or already connecting.
   */
  public final void reconnectNow() {
    LOG.debug("OVPN reconnecting {}", this);
    disconnect();

    try {
      /** this will trigger reconnect immediately */
      connect();
    } catch (InvalidInputException e) {
      LOG.error("OVPN reconnect failed", e);
    }
  }

  /**
   * Runs reconnectNow on the single-thread scheduler after delayMillis, one at a time with the
   * receive-loop task on that thread.
   */
  public final void scheduleReconnectIn(long delayMillis) {
    LOG.debug("OVPN submitting reconnect in {} {}", delayMillis, this);
    scheduler.schedule(new Runnable() {
      public void run() {
        reconnectNow();
      }
    }, delayMillis, TimeUnit.MILLISECONDS);
  }

  public void addOptionsListener(IfconfigOptions.IfconfigOptionsListener onConfiguredListener) {
    synchronized (listeners) {
      listeners.add(onConfiguredListener);
    }
  }

  /**
   * Flush outgoing ack data.
   */
  public final void flushAcks()
      throws IOException {
    if (!controlChannel.ackIds.isEmpty()) {
      ByteBuffer buffer = ControlMessage.encodeAck(controlChannel, serverSid);
      sendPacket(buffer);
    }
  }

  /**
   * Encodes a plaintext buffer of data into an outgoing data message and sends it.
   */
  public void sendDataPacket(ByteBuffer payload)
      throws CryptoException, InvalidInputException, IOException, ClassNotFoundException {
    // P_DATA_V2 framing and encryption use the current cipherContext, which stays the default
    // until setCipher installs GCM.
    ByteBuffer packet = DataMessage.encodeData(Opcode.P_DATA_V2, dataChannel, payload, cipherContext);
    sendPacket(packet);
  }

  /**
   * Writes the buffer's whole backing array, not just position to limit, and counts that array
   * length as sent traffic. A missing output stream logs the packet and throws IOException. Any
   * IOException disconnects before it is rethrown, so callers see a torn-down session.
   */
  public final void sendPacket(ByteBuffer byteBuffer)
      throws IOException {
    // Read once, so a concurrent disconnect cannot null the stream between the check and the
    // write.
    BufferedOutputStream output = socketOutput;
    try {
      if (output == null) {
        try {
          LOG.error("OVPN socket closed, dropping msg: state={} {}", sessionState,
              (LOG.isDebugEnabled() ? decodePacket(byteBuffer) :
                  ProtocolPacket.parseOpcodeFrom(byteBuffer.array()) + " len=" + byteBuffer.limit()));
        } catch (InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
          LOG.error("Unexpected error, try sending anyways: " + e.getMessage());
        }
        throw new IOException("Not connected");
      } else if (LOG.isInfoEnabled()) {
        try {
          // Packets are decoded for the log only at trace level, and only while no data cipher is
          // set.
          LOG.info("Sending OVPN msg: opcode={} state={} {}", ProtocolPacket.parseOpcodeFrom(byteBuffer.array()), sessionState,
              (LOG.isTraceEnabled() && !hasDataCipher()) ? decodePacket(byteBuffer) : " len=" + byteBuffer.limit());
        } catch (InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
          LOG.error("Unexpected error, try sending anyways: " + e.getMessage());
        }
      }

      output.write(byteBuffer.array());
      output.flush();
      trafficMonitor.countBytes(byteBuffer.array().length);

    } catch (IOException e) {
      LOG.error("Error sending OVPN msg, closing connection: {}", this);
      disconnect();
      throw e;
    }
  }

  public final void sendPackets(List messages)
      throws IOException {
    Iterator i = messages.iterator();

    while (i.hasNext()) {
      ByteBuffer b = (ByteBuffer) i.next();
      sendPacket(b);
    }
  }

  /**
   * Compares names ignoring case. "none" leaves the current context as it is. "AES-256-GCM" builds
   * a GCM context from the handshake's KeyMethod and both session ids, so buildClientOptions and
   * handleKeyMethodMessage must have run first. Any other name fails the state check.
   */
  public void setCipher(final String cipher)
      throws CryptoException, InvalidInputException, ClassNotFoundException {
    LOG.warn("OVPN: got cipher {}", cipher);

    if ("none".equalsIgnoreCase(cipher)) {
      LOG.warn("OVPN: using DefaultCipherContext");
    } else if ("AES-256-GCM".equalsIgnoreCase(cipher)) { // AES-256-GCM
      LOG.warn("OVPN: creating CipherContext for {}", cipher);
      cipherContext = new GcmCipherContext(cryptoHelper, keyMethod,
          controlChannel.localSessionId, serverSid, cipher, "none");
    } else {
      Preconditions2.checkState(false, "Unsupported cipher " + cipher);
    }
  }

  public void setPingCallback(SimpleCallbackAPI callback) {
    pingCallback = callback;
  }

  /**
   * Replaces any running ping task with a TaskScheduler task that fires at once and then every
   * pingIntervalSeconds. Each run takes its own copies of socket, data channel and cipher, so a
   * concurrent disconnect cannot null them midway. A send failure is only logged, although
   * sendPacket has already disconnected by then.
   */
  public void startPing(int pingIntervalSeconds) {
    LOG.warn("startPing: interval={}", pingIntervalSeconds);
    if (null != pingTask) {
      pingTask.cancel();
      pingTask = null;
    }

    // For example, 10 seconds becomes 10000 ms.
    long intervalMillis = TimeUnit.SECONDS.toMillis(pingIntervalSeconds);

    pingTask = TaskScheduler.INSTANCE.scheduleRepeating(new Runnable() {
      public void run() {
        Socket theSocket = socket;
        DataMessage dataChannelState = dataChannel;
        CipherContext cryptoContext = cipherContext;

        if (theSocket != null && dataChannelState != null && cryptoContext != null) {
          if (!theSocket.isClosed() && theSocket.isConnected()) {
            try {
              ByteBuffer byteBuffer = DataMessage.encodePing(dataChannelState, cryptoContext);
              sendPacket(byteBuffer);
              LOG.debug("OVPN ping sent.");
            } catch (IOException | InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
              LOG.error("OVPN ping failed: {}", e.getMessage());
            }
          } else {
            LOG.error("OVPN ping error, skipping: socket closed={} connected={}",
                theSocket.isClosed(), theSocket.isConnected());
          }
        } else {
          LOG.error("OVPN ping error, skipping: socket={} dataChannelState={} cipherctx={}",
              OpenVpnControlSession.this, dataChannelState, cryptoContext);
        }
      }
    }, 0, intervalMillis);
  }

  /**
   * will suspend any active connections and destroy any pending connect attempts
   */
  synchronized public void stop() {
    // Setting stopped first makes any later connect return early and stops failed handshakes from
    // scheduling reconnects.
    stopped = true;
    disconnect();

    final ExecutorService executor = scheduler;
    if (null != executor) {
      scheduler = null;

      // The executor is shut down from a TaskScheduler task rather than the calling thread; the
      // field is cleared first, so a later connectSocket would create a fresh executor.
      TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
        public void run() {
          executor.shutdownNow();
        }
      });
    }
  }

  /**
   * Writes a two-byte length that counts the trailing zero byte, then the ASCII bytes, then the
   * zero. For "abc" that is 0x0004, a, b, c, 0x00: six bytes. Null writes only a zero length.
   * Strings of Short.MAX_VALUE characters or more fail the state check, so the length fits in a
   * short.
   */
  public final void putString(ByteBuffer output, String string) {
    if (string == null) {
      output.putShort((short) 0);
      return;
    }
    Preconditions2.checkState(string.length() < Short.MAX_VALUE);
    output.putShort((short) (string.length() + 1));
    byte[] asciiBytes = string.getBytes(StandardCharsets.US_ASCII);
    output.put(asciiBytes);
    output.put((byte) 0);
  }

  /**
   * Establishes an outbound connection and runs the handshake until the
   * server options arrive, then starts the receive loop on the scheduler thread.
   */
  public void connect() throws InvalidInputException {
    if (stopped) {
      LOG.debug("OVPN stopped, not connecting");
      vpnCallbacks.setReady(false);
      return;
    }

    if (connecting) {
      LOG.debug("OVPN already connecting");
      return;
    }

    // connecting is set before the timer is armed; after HANDSHAKE_TIMEOUT_MILLIS the timer
    // disconnects only if this same attempt is still connecting.
    try {
      connecting = true;
      final int attempt = ++connectAttempt;

      TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
        @Override
        public void run() {
          if (connecting && attempt == connectAttempt) {
            LOG.error("OVPN handshake timeout: {}", OpenVpnControlSession.this);
            disconnect();
          }
        }
      }, HANDSHAKE_TIMEOUT_MILLIS);


      // try to connect to all remoteAddresses
      connectToAnyRemote(socketFactory);

      LOG.warn("OVPN new session established: {}", this);
    } catch (IOException | RuntimeException e) {
      LOG.error("OVPN handshake failed, retry later", e);

      // Handshake failures retry after 5 s unless stop was called; the finally block clears
      // connecting in either case.
      if (!stopped) {
        scheduleReconnectIn(RECONNECT_DELAY_MILLIS);
      }

      return;
    } finally {
      connecting = false;
    }

    // After the handshake, the same connection continues on the scheduler thread with
    // END_UNREACHABLE as the target, a state this class never assigns. The loop therefore runs
    // until the socket closes or an exception ends it, and a reconnect is then scheduled.
    scheduler.submit(new Runnable() {
      public void run() {
        long nextReconnectMillis = 0;
        try {
          trafficMonitor.start();

          runReceiveLoop(SessionState.END_UNREACHABLE); // keep going until socket shutdown
        } catch (RuntimeException e) {
          // Runtime errors wait RECONNECT_DELAY_MILLIS; an IOException, the normal end when the
          // socket closes, reconnects with delay 0.
          nextReconnectMillis = RECONNECT_DELAY_MILLIS;
          LOG.error("OVPN unexpected error in receive loop, reconnect in: " + nextReconnectMillis, e);
        } catch (IOException e) {
          // normal
          LOG.error("OVPN receive loop exiting, reconnecting", e);
        } catch (Throwable e) {
          // Other throwables go to the fatal error handler; if that returns, the reconnect below
          // is still scheduled with delay 0.
          CacheUtils.handleFatalError(new FatalError("OVPN unexpected error in receive loop", e), null, null);
        } finally {
          trafficMonitor.stop();
        }

        scheduleReconnectIn(nextReconnectMillis);
      }
    });
  }

  @Override
  public String toString() {
    return "ControlSession{" +
        "_openVpnConfig=" + config +
        ", _sessionState=" + sessionState +
        ", _controlChannelState=" + controlChannel +
        ", _dataChannelState=" + dataChannel +
        ", _socket=" + socket +
        ", _serverSid=" + ((serverSid == null) ? "UNSET" : Arrays.toString(serverSid)) +
        '}';
  }

  /**
   * Feeds a TLS record in and reads any plaintext it completes into a 4096-byte buffer. If none
   * came out, the limit is set to 0, so hasRemaining is false and the caller skips the buffer.
   * Writing 0 bytes means underflow (NotFoundException); a negative count is an error.
   */
  public final ByteBuffer decryptPacket(ControlMessage message)
      throws CryptoException, InvalidInputException, NotFoundException, ClassNotFoundException {
    int writeBytes = cryptoHelper.writeSession(sslContext, false,
        ByteBuffer.wrap(message.payload));
    if (writeBytes > 0) {
      LOG.debug("OVPN write cipher text: bytes={}", writeBytes);
      ByteBuffer plainTextBuffer = ByteBuffer.allocate(4096);
      int readBytes = cryptoHelper.readSession(sslContext, false, plainTextBuffer);
      if (readBytes > 0) {
        LOG.debug("OVPN read plain text: bytes={}", readBytes);
      } else {
        ByteBufferHelper.limit(plainTextBuffer, 0);
      }
      return plainTextBuffer;
    } else if (writeBytes == 0) {
      throw new NotFoundException("underflow, more data needed");
    } else {
      throw new InvalidInputException("write cipher text failed: cnt=" + writeBytes);
    }
  }

  /**
   * In UNINITIALIZED, every connection field must already be null and nothing is done, so repeated
   * calls are harmless. Otherwise it releases TLS, resets the cipher context in place, clears both
   * channels and readiness, and closes socket and streams, logging any close errors. It then
   * cancels pinging and returns the state to UNINITIALIZED.
   */
  synchronized public void disconnect() {
    LOG.warn("OVPN deinit: state={} caller={} socket={}",
        sessionState, Preconditions2.callerOf(2), socket);

    if (sessionState == SessionState.UNINITIALIZED) {
      Preconditions2.checkState(socket == null && sslContext == null && controlChannel == null &&
          dataChannel == null && socketInput == null && socketOutput == null);
      return; // nothing to do
    }

    releaseSslContext();
    cipherContext.reset();
    controlChannel = null;
    dataChannel = null;
    vpnCallbacks.setReady(false);

    try {
      socket.close();
    } catch (IOException e) {
      LOG.error("Error closing socket: {}", e.getMessage());
    }
    socket = null;
    vpnCallbacks.setRemoteAddress(null);

    try {
      socketInput.close();
    } catch (IOException e) {
      LOG.error("Error closing socket input stream: {}", e.getMessage());
    }
    socketInput = null;

    try {
      socketOutput.close();
    } catch (IOException e) {
      LOG.error("Error closing socket output stream: {}", e.getMessage());
    }
    socketOutput = null;

    if (null != pingTask) {
      pingTask.cancel();
      pingTask = null;
    }

    sessionState = SessionState.UNINITIALIZED;

    LOG.info("OVPN deinited: {}", this);
  }

  /**
   * Synchronized with initSslContext and disconnect, so a context is released once and the field
   * is then nulled.
   */
  public final synchronized void releaseSslContext() {
    if (sslContext != null) {
      LOG.info("Releasing crypto context");
      cryptoHelper.releaseSSLContext(sslContext);
      sslContext = null;
    }
  }

  /**
   * One loop step: report readiness, send what buildOutgoingMessages produces for the current
   * state, then block reading exactly one frame into a 4096-byte buffer and process it. Body bytes
   * land at offset 2, after the two length bytes, so the largest length accepted is 4094.
   * Malformed or undecryptable frames are logged and the loop goes on; IOExceptions end it.
   */
  public final void receiveAndProcess() throws IOException {
    boolean ready = isReadyForTraffic();
    LOG.debug("receiveLoop isReady={}", ready);
    vpnCallbacks.setReady(ready);

    // Read once, so a disconnect on another thread cannot null it midway; a closed stream fails
    // with IOException instead.
    BufferedInputStream socketInputStream = socketInput;

    if (null == socketInputStream) {
      throw new IOException("socket input stream closed");
    }

    try {
      List messages = buildOutgoingMessages();
      sendPackets(messages);
    } catch (NotFoundException e) {
      LOG.debug(e.getMessage());
    }


    int bytesPresent = 0;
    byte[] buf = new byte[4096];

    try {
      // read first two bytes into buf from socketInput
      int headerBytes = 0;
      int nBytes;
      do {
        nBytes = socketInputStream.read(buf, headerBytes, 2 - headerBytes);

        if (nBytes < 0) {
          throw new IOException("OVPN socket read failed: " + nBytes);
        }
        headerBytes += nBytes;
      } while (headerBytes < 2);
      // The first two bytes are a big-endian frame length; reads repeat until both bytes are
      // present.
      int msgLen = (int) InetHelper.bytesToLong(buf, 0, 2);
      // oversized message, reported and ignored below
      if (msgLen > (buf.length - 2)) {
        throw new InvalidInputException(
            "OVPN msgLen " + msgLen + " exceeds max " + (buf.length - 2));
      }

      // A read may return fewer bytes than asked for. For a length of 100, reads of 60 and then 40
      // fill buf[2..101].
      while (bytesPresent < msgLen) {
        int availableBytes = msgLen - bytesPresent;
        nBytes = socketInputStream.read(buf, 2 + bytesPresent, availableBytes);

        if (nBytes < 0) {
          throw new IOException("OVPN socket read failed: " + nBytes);
        }

        bytesPresent += nBytes;
      }

      // now we have a complete frame
      trafficMonitor.countBytes(bytesPresent);
      // The traffic count just before this counts body bytes only, not the two length bytes.
      processFrame(buf, 0);

    } catch (InvalidInputException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
      LOG.error("OVPN bad server message, ignoring: {}", e.getMessage());
    }
  }

  /**
   * Writes plaintext into the TLS session and drains the resulting cipher text in 1250-byte
   * buffers. A read that fills its buffer may have more behind it, so reading goes on; a short or
   * empty read ends it. For 3000 bytes of cipher text, reads of 1250, 1250 and 500 give three
   * buffers. Writing 0 bytes throws NotFoundException; a negative count is an error.
   */
  public final List encryptToCipherText(ByteBuffer plainText)
      throws CryptoException, InvalidInputException, NotFoundException, ClassNotFoundException {
    int cnt = cryptoHelper.writeSession(sslContext, true, plainText);
    if (cnt > 0) {
      List result = new LinkedList();
      int totalBytes = 0;
      int readCnt;
      do {
        LOG.debug("OVPN write plain text: bytes={}", cnt);
        ByteBuffer cipherText = ByteBuffer.allocate(1250);
        readCnt = cryptoHelper.readSession(sslContext, true, cipherText);

        if (readCnt > 0) {
          totalBytes += readCnt;
          result.add(cipherText);
          // some data arrived
          if (readCnt < cipherText.capacity()) {
            // end of session readout
            LOG.debug("OVPN read cipher text done: bytes={}/{}", readCnt, totalBytes);
            return result;
          }
          LOG.info("OVPN read cipher text partial: bytes={}/{}", readCnt, totalBytes);
        } else {
          LOG.info("OVPN read cipher text empty: bytes={}/{}", readCnt, totalBytes);
          return result;
        }
      } while (readCnt > 0);
      return result;
    } else if (cnt == 0) {
      throw new NotFoundException("underflow, more data needed");
    }
    throw new InvalidInputException("write plain text failed: cnt=" + cnt);
  }

  /**
   * Every 5 s, while still connecting and waiting in SERVERKEY_RECEIVED, sends an encrypted push
   * request and reschedules itself. The chain stops once PUSH_REPLY moves the state on, connecting
   * ends, or a send fails. It also stops when 60 s pass without a handled control packet, and that
   * case disconnects.
   */
  public final void schedulePushRequest() {
    TaskScheduler.INSTANCE.scheduleDelayed(new Runnable() {
      public void run() {
        if (connecting && sessionState == SessionState.SERVERKEY_RECEIVED) {
          long noActivityTime = System.currentTimeMillis() - lastActivityMillis;

          // lastActivityMillis is refreshed by every control packet handled without error,
          // including the server's acks of earlier requests.
          if (noActivityTime > TimeUnit.SECONDS.toMillis(60)) {
            LOG.warn("OVPN no reply from server to push requests in {}", noActivityTime);
            disconnect();
            return;
          }

          LOG.warn("OVPN sending PUSH_REQUEST");
          try {
            List buffers = encryptToCipherText(
                ByteBuffer.wrap(PUSH_REQUEST_BYTES));
            sendPackets(
                ControlMessage.encodeAll(Opcode.P_CONTROL_V1, controlChannel,
                    buffers, serverSid));

            // repeat until the PUSH_REPLY response is received
            schedulePushRequest();
          } catch (IOException | InvalidInputException | NotFoundException | CryptoException | ClassNotFoundException | OutOfMemoryError e) {
            LOG.error("OVPN error sending PUSH_REQUEST {}", e.getMessage());
          }
        } else {
          LOG.debug("OVPN skip PUSH_REQUEST (state={}, connecting={})", sessionState, connecting);
        }
      }
    }, 5000L);
  }

  /**
   * Status sink: auth status 0 on PUSH_REPLY and -1 on AUTH_FAILED, readiness before each loop
   * step, the remote address on connect and null on disconnect.
   */
  public interface VpnCallbacks {
    void setProtocol(OutsideProtocolConfig.OutsideProtocol protocol);

    void setReady(boolean ready);

    void setRemoteAddress(String s);

    void setCryptoFailed(boolean b);

    void setAuthStatus(int i);
  }

  /**
   * Started and stopped around the post-handshake receive loop; countBytes gets both received
   * frame body sizes and sent array lengths.
   */
  public interface TrafficMonitor {
    void start();
    void countBytes(long packetSizeBytes);
    void stop();
  }

  /**
   * Declaration order drives compareStateTo. SERVERKEY_RECEIVED is declared before
   * SERVERHELLO_RECEIVED although it is reached after CLIENTOPTIONS_SENT, so range checks treat it
   * as earlier than the client-options steps.
   */
  public enum SessionState {
    UNINITIALIZED,
    START,
    RESET_SENT,
    RESET_RECEIVED,
    CLIENTHELLO_SENT,
    SERVERKEY_RECEIVED,
    SERVERHELLO_RECEIVED,
    HANDSHAKE_DONE,
    CLIENTOPTIONS_SENT,
    SERVEROPTIONS_RECEIVED,
    END_UNREACHABLE;

    /**
     * Compares ordinals. For SERVERKEY_RECEIVED (5) against SERVEROPTIONS_RECEIVED (9) the result
     * is negative, so runReceiveLoop keeps looping.
     */
    public int compareStateTo(SessionState other) {
      return Integer.compare(this.ordinal(), other.ordinal());
    }

    /**
     * Returns a new array on each call, in declaration order.
     */
    public static SessionState[] allStates() {
      return new SessionState[]{UNINITIALIZED, START, RESET_SENT, RESET_RECEIVED, CLIENTHELLO_SENT,
          SERVERKEY_RECEIVED, SERVERHELLO_RECEIVED, HANDSHAKE_DONE, CLIENTOPTIONS_SENT,
          SERVEROPTIONS_RECEIVED, END_UNREACHABLE};
    }
  }
}
