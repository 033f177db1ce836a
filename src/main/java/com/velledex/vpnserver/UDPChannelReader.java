/*
 * Relays UDP traffic between the VPN tunnel and real network sockets, with one outbound
 * DatagramChannel per upstream server address. The constructor resolves a local interface address
 * and port for each server into serverAddressChannelInfo. start() then launches one ReaderTask
 * thread per server; each thread builds its channel through recreateChannel, signals the shared
 * initialized flag, and loops receiving replies. Replies are wrapped in an IP header and written
 * back to the tunnel, or handed to a PacketListener. Outbound packets enter through send or
 * sendToAddress, go to queuePayload, and reach sendPacket on a single-thread executor. stop()
 * closes the channels and clears every server address, so a fresh address list is needed before
 * the next start.
 */
package com.velledex.vpnserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.tables.datausage.DomainStatisticTableDefinition;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import shared.core.channel.ChannelFactory;
import shared.core.channel.ChannelReader;
import shared.core.checks.Asserts;
import shared.core.connectivity.type.ConnectionTypeProvider;
import shared.core.metrics.stats.StatsReporter;
import shared.core.net.packet.IcmpPacket;
import shared.core.net.packet.IpHeader;
import shared.core.net.packet.UdpPacket;
import shared.core.network.BondingManager;
import shared.core.network.VpnManager;
import shared.core.network.socket.DatagramSocketAdapter;
import shared.core.text.format.CollectionStrings;
import shared.core.vpn.AddressComparator;
import shared.core.vpn.NetworkMonitor;
import shared.core.vpn.PacketChannel;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class UDPChannelReader extends ChannelReader implements PacketChannel {
   /**
    * Shared by all instances and touched only inside the synchronized nextPort; zero means it has
    * not yet been seeded from configuration.
    */
   public static int portCounter;
   /**
    * Sent-minus-received gap at the last warning in sendPacket; reset to zero once the gap closes.
    */
   public int lastReportedDiff;
   /**
    * False until updateServerAddresses first applies a changed list; any change after that also
    * pauses the network monitor.
    */
   public boolean serverAddressesSet;
   /**
    * When non-null, received payloads go to this listener instead of writeToClient.
    */
   public UDPChannelReader.PacketListener packetListener;
   public BondingManager bondingManager;
   /**
    * One cached header per address family, created lazily by getIpHeader and used only while
    * sendLock is held.
    */
   public IpHeader ipv4Header;
   public IpHeader ipv6Header;
   /**
    * Assigned by each ReaderTask on startup and used by sendPortUnreachable.
    */
   public IcmpPacket icmpPacket;
   /**
    * Serialises writeToClient, because reader threads share the cached IP headers.
    */
   public Object sendLock = new Object();
   /**
    * Within this class it is read only by toString.
    */
   public UDPChannelReader.ReaderCounters state = new UDPChannelReader.ReaderCounters();
   /**
    * Volatile because reader threads and the send executor poll it to decide whether to keep
    * working.
    */
   public volatile boolean running = false;
   public long lastUsed = System.currentTimeMillis();
   /**
    * Guards swapping ReaderChannelInfo.channel, so recreateChannel and stop never both close the
    * same channel.
    */
   public final Object channelLock = new Object();
   /**
    * Shared by every ReaderTask; the first thread to finish setup releases sendPacket callers
    * waiting on its monitor.
    */
   public final AtomicBoolean initialized = new AtomicBoolean(false);
   /**
    * Passed to each usage report, then cleared.
    */
   public boolean firstPacket = false;
   /**
    * sendCount and receivedCount are compared in sendPacket to track sends that have no reply yet.
    */
   public AtomicInteger sentCount;
   public AtomicInteger receivedCount;
   /**
    * Index 0 is the fallback target in sendToAddress.
    */
   public final List<InetSocketAddress> serverAddresses;
   /**
    * Concurrent because reader threads, the executor and callers of update or stop use it at the
    * same time.
    */
   public final Map<InetSocketAddress, UDPChannelReader.ChannelInfo> serverAddressChannelInfo;
   public final Logger logger;
   public final int bufferSize;
   public InetSocketAddress localAddressInside;
   /**
    * Wildcard address carrying the constructor's port; getPort reports this port.
    */
   public InetSocketAddress localAddressOutside;
   public InetSocketAddress serverAddress;
   public ChannelFactory channelFactory;
   public final NetworkMonitor networkMonitor;
   /**
    * A single thread, so queued sends go out in submission order and off the caller's thread.
    */
   public final ExecutorService executor;
   public final StatsReporter statsReporter;
   public final ConnectionTypeProvider connectionTypeProvider;
   public final VpnManager moboVpnManager;
   public ConnectionType connectionType;

   /**
    * Fails with IllegalStateException when no local interface matches the server's address family;
    * for example, an IPv6 server on a network that offers only IPv4.
    */
   public UDPChannelReader(int bufferSize, InetSocketAddress localAddressInside, InetSocketAddress serverAddress, ChannelFactory channelFactory, int port, NetworkMonitor networkMonitor, StatsReporter statsReporter, ConnectionTypeProvider connectionTypeProvider, VpnManager moboVpnManager, ConnectionType connectionType) {
      new AtomicInteger(0);
      this.sentCount = new AtomicInteger(0);
      this.receivedCount = new AtomicInteger(0);
      this.serverAddresses = new ArrayList<>();
      this.serverAddressChannelInfo = new ConcurrentHashMap<>();
      Asserts.check(localAddressInside != null && serverAddress != null);
      this.logger = MoboLogger.INSTANCE.getLogger(UDPChannelReader.class.getSimpleName() + port);
      this.bufferSize = bufferSize;
      this.localAddressInside = localAddressInside;
      this.localAddressOutside = new InetSocketAddress(port);
      this.serverAddress = serverAddress;
      this.channelFactory = channelFactory;
      this.networkMonitor = networkMonitor;
      this.executor = Executors.newSingleThreadExecutor();
      this.statsReporter = statsReporter;
      this.connectionTypeProvider = connectionTypeProvider;
      this.moboVpnManager = moboVpnManager;
      this.connectionType = connectionType;
      // Registration happens before local address resolution, so a failing constructor has already
      // registered this reader.
      moboVpnManager.getReaderRegistry().register(this);
      this.serverAddresses.add(this.serverAddress);

      try {
         // running is still false here, so updateLocalAddresses returns false and only fills in
         // channel info and ports.
         this.updateLocalAddresses(this.serverAddresses, connectionType);
      } catch (NotFoundException e) {
         throw new IllegalStateException("Unsupported serverAddress: " + serverAddress);
      }
   }

   /**
    * Seeds lazily from the configured UDP port, then hands out consecutive ports: with a
    * configured 40000, the calls return 40000, 40001, 40002 and so on.
    */
   public static synchronized int nextPort() {
      if (portCounter == 0) {
         portCounter = MoboConfigInstance.get().getGlobal().getUdpPort();
      }

      return portCounter++;
   }

   /**
    * Empties the primary address, the list and the map, so start() returns false until new
    * addresses are supplied.
    */
   public void clearServerAddresses() {
      this.logger.warn("cleanupServerAddresses: serverAddress={}, serverAddressChannelInfo={}, serverAddresses={}", this.serverAddress, CollectionStrings.join(this.serverAddressChannelInfo.entrySet(), ","), this.serverAddresses);
      this.serverAddress = null;
      this.serverAddressChannelInfo.clear();
      this.serverAddresses.clear();
   }

   /**
    * Chooses the slot by the family of from; any address that is not Inet4Address uses the IPv6
    * slot. The header is built once from the first pair seen, and later calls return that same
    * object. writeToClient passes the addresses for each packet to build.
    */
   public IpHeader getIpHeader(InetAddress from, InetAddress to) {
      try {
         if (from instanceof Inet4Address) {
            if (this.ipv4Header == null) {
               if (this.logger.isTraceEnabled()) {
                  this.logger.trace("Creating IPv4 header for from=" + from + " to=" + to);
               }

               this.ipv4Header = new IpHeader(from, to);
            }

            return this.ipv4Header;
         } else {
            if (this.ipv6Header == null) {
               if (this.logger.isTraceEnabled()) {
                  this.logger.trace("Creating IPv6 header for from=" + from + " to=" + to);
               }

               this.ipv6Header = new IpHeader(from, to);
            }

            return this.ipv6Header;
         }
      } catch (BufferOverflowException e) {
         // Logs both addresses for diagnosis, then rethrows unchanged.
         this.logger.error("BufferOverflowException, from=" + from + " to=" + to, e);
         throw e;
      }
   }

   public DomainStatisticTableDefinition.BondMode getBondMode() {
      BondingManager bonding = this.bondingManager;
      // With no bonding manager the mode is reported as disabled.
      return bonding == null ? DomainStatisticTableDefinition.BondMode.WIFI_BONDING_DISABLED : (bonding.isBondingEnabled() ? DomainStatisticTableDefinition.BondMode.WIFI_BONDING_ENABLED : DomainStatisticTableDefinition.BondMode.WIFI_BONDING_DISABLED);
   }

   public final String getStatSourceName(int port) {
      // An inherited statSourceName takes precedence; otherwise port 53 is labelled "@DNS" and
      // other ports "@UDP" plus the number, for example "@UDP123".
      return this.statSourceName == null ? (port == 53 ? "@DNS" : "@UDP" + port) : this.statSourceName;
   }

   /**
    * Runs on a ReaderTask thread. It counts the reply for the send/receive gap and stamps
    * lastReceive, which feeds getIdleTime when queuePayload chooses a channel.
    */
   public void onPacketReceived(InetSocketAddress addressFrom, ByteBuffer bytes) throws IOException {
      this.receivedCount.incrementAndGet();
      UDPChannelReader.ChannelInfo info = this.serverAddressChannelInfo.get(addressFrom);
      if (info != null) {
         info.lastReceive = System.currentTimeMillis();
         this.logger.debug("UDP: rec'd from {} (last send/receive {}/{})", info.serverAddress, info.lastSend, info.lastReceive);
      } else {
         // A reply from an address with no channel info is tolerated only while the reader is
         // stopped.
         Asserts.verify(!this.running, "Missing channelInfo for " + addressFrom);
      }

      InetSocketAddress server = this.serverAddress;
      // When the reply's address family differs from the primary server's and the sender is not a
      // listed server, the reply is re-labelled as coming from the primary server. For example, a
      // query sent to an IPv4 server that is answered from an unlisted IPv6 address reaches the
      // client as an answer from the IPv4 server.
      if (server != null && addressFrom != null && !server.getAddress().getClass().equals(addressFrom.getAddress().getClass()) && !this.serverAddresses.contains(addressFrom)) {
         this.logger.warn("Address mismatch: response={}/{} serverAddress={}/{} serverAddresses={}, using serverAddress", addressFrom.getAddress().getClass().getSimpleName(), addressFrom.getAddress(), this.serverAddress.getAddress().getClass().getSimpleName(), this.serverAddress.getAddress(), this.serverAddresses);
         addressFrom = this.serverAddress;
      }

      // Read once into a local so a concurrent change cannot swap the listener between the null
      // check and the call.
      UDPChannelReader.PacketListener listener = this.packetListener;
      if (listener == null) {
         this.writeToClient(addressFrom, this.localAddressInside, bytes);
      } else {
         listener.onPacket(addressFrom, this.localAddressInside, bytes);
      }

   }

   /**
    * Detaches the old channel under channelLock and closes it outside the lock. With no valid
    * network address it stops the reader, pauses the monitor and throws NotFoundException.
    * Otherwise it binds a new channel to the info's local port and publishes it on the same info
    * object, which it returns.
    */
   public UDPChannelReader.ChannelInfo recreateChannel(boolean clearBuffer, InetSocketAddress to, UDPChannelReader.ChannelInfo channelInfo) throws IOException, NotFoundException {
      Asserts.check(channelInfo != null && channelInfo instanceof UDPChannelReader.ReaderChannelInfo);
      UDPChannelReader.ReaderChannelInfo info = (UDPChannelReader.ReaderChannelInfo) channelInfo;
      this.logger.warn("Recreating reader for {}: {} -> {}", this.connectionType, info.localAddress, to);
      DatagramChannel channelOld;
      synchronized(this.channelLock) {
         channelOld = info.channel;
         info.channel = null;
      }

      if (channelOld != null) {
         this.channelFactory.close(channelOld);
      }

      if (!this.networkMonitor.hasValidAddress()) {
         this.stop();
         this.networkMonitor.pause(false);
         throw new NotFoundException("No valid ip address, pausing (error recreating channel)");
      } else {
         DatagramChannel channel = this.channelFactory.createDatagramChannel(true);
         // Binds to the wildcard address unless a bonding manager and a connection type are both
         // present.
         InetSocketAddress addr = new InetSocketAddress(info.localAddress.getPort());

         try {
            if (this.bondingManager != null && this.connectionType != null) {
               addr = new InetSocketAddress(info.localAddress.getAddress(), info.localAddress.getPort());
               // Pins the socket to this connection type's network. A failure here is fatal only
               // when this type is not the active one.
               if (!this.bondingManager.bindSocket(new DatagramSocketAdapter(channel.socket()), this.connectionType, info.localAddress.getPort())) {
                  if (this.connectionType == this.moboVpnManager.getActiveConnectionType()) {
                     this.logger.warn("Ignoring binding failure since {} is active/default", this.connectionType);
                  } else {
                     throw new UDPChannelReader.BindingException("Unable to bind to " + this.connectionType);
                  }
               }
            }

            try {
               // A successful bind resets the consecutive failure count. Failures 1 to 20 are
               // rethrown; the 21st consecutive failure falls back to the wildcard address on the
               // same port.
               channel.socket().bind(addr);
               info.bindFailures.set(0);
            } catch (Exception e) {
               if (info.bindFailures.incrementAndGet() > 20) {
                  this.logger.error("Too many consecutive bind failures, using wildcard address");
                  channel.socket().bind(new InetSocketAddress(info.localAddress.getPort()));
               } else {
                  throw e;
               }
            }

            this.logger.info("UDP: local={} remote={} type={}", addr, to, this.connectionType);
         } catch (UDPChannelReader.BindingException e) {
            this.channelFactory.close(channel);
            throw e;
         } catch (Exception e) {
            this.logger.error("Can't bind udp: " + addr, e);
            this.channelFactory.close(channel);
            // Every other failure reaches the caller as an IOException, with the new channel
            // already closed.
            throw e instanceof IOException ? (IOException) e : new IOException(e);
         }

         // The reader loop reads info.channel again on each pass, so it picks up this channel on
         // its next iteration.
         info.channel = channel;
         if (clearBuffer) {
            this.logger.warn("Interrupting worker with re-initialized channel");
            // The reader thread is interrupted only while running and only if it exists; any
            // exception from interrupt is ignored.
            if (this.running) {
               Thread thread = info.thread;
               if (thread != null) {
                  try {
                     thread.interrupt();
                  } catch (Exception e) {
                  }
               }
            }
         }

         return info;
      }
   }

   /**
    * Rebuilds the channel of each listed server in list order. A NotFoundException is only logged,
    * and it ends the loop, so servers after the failing one keep their old channels.
    */
   public void rebindChannels(boolean clearBuffer) throws IOException {
      try {
         for (InetSocketAddress serverAddress : this.serverAddresses) {
            UDPChannelReader.ChannelInfo info = this.serverAddressChannelInfo.get(serverAddress);
            if (info != null) {
               this.serverAddressChannelInfo.put(serverAddress, this.recreateChannel(clearBuffer, serverAddress, info));
            } else {
               // A listed server with no channel info fails verification.
               Asserts.verify(false, "Missing channelinfo: server=" + serverAddress);
            }
         }
      } catch (NotFoundException e) {
         this.logger.warn(e.getMessage());
      }

   }

   /**
    * addressFrom and addressTo are used only for logging; the packet leaves through whichever
    * channel has the lowest idle time. For example, A sent at 1000 and heard back at 1050 (idle
    * 50) beats B, which sent at 2000 and is still waiting at 2300 (idle 300). A new channel with
    * both stamps at zero has idle 0, so it is favoured.
    */
   public void queuePayload(InetSocketAddress addressFrom, InetSocketAddress addressTo, UdpPacket payload) {
      // Pick the channel with a local address and the smallest idle time
      Map.Entry<InetSocketAddress, UDPChannelReader.ChannelInfo> entryMax = null;
      for (Map.Entry<InetSocketAddress, UDPChannelReader.ChannelInfo> entry : this.serverAddressChannelInfo.entrySet()) {
         // Ties keep the first entry found. The map's iteration order decides which one that
         // is.
         if (entry.getValue() != null && entry.getValue().localAddress != null && (entryMax == null || entry.getValue().getIdleTime() < entryMax.getValue().getIdleTime())) {
            // Entries with no local address are skipped because their family had no matching
            // interface.
            entryMax = entry;
         }
      }

      InetSocketAddress localAddress = null;
      InetSocketAddress serverAddress = null;
      if (entryMax != null) {
         localAddress = entryMax.getValue().localAddress;
         serverAddress = entryMax.getKey();
         if (this.logger.isDebugEnabled() && !serverAddress.equals(addressTo)) {
            this.logger.debug("UDP: Updating from/to: {}->{} to {}->{}", addressFrom, addressTo, localAddress, serverAddress);
         }

         UDPChannelReader.ChannelInfo msgInfo = entryMax.getValue();
         // lastSend is stamped on the caller's thread, before the executor actually sends.
         msgInfo.lastSend = System.currentTimeMillis();
         this.logger.debug("UDP: sent to {} (last send/receive {}/{})", msgInfo.serverAddress, msgInfo.lastSend, msgInfo.lastReceive);
      }

      InetSocketAddress[] localAndServerAddressEntry = new InetSocketAddress[]{localAddress, serverAddress};
      if (localAndServerAddressEntry[0] != null && localAndServerAddressEntry[1] != null) {
         final InetSocketAddress fromAddress = localAndServerAddressEntry[0];
         final InetSocketAddress toAddress = localAndServerAddressEntry[1];
         // The packet is copied up to its limit because the send runs later on the executor and
         // moves position and limit. The caller's buffer stays untouched after return.
         ByteBuffer bufferCopy = ByteBuffer.allocate(payload.buffer.limit());
         bufferCopy.put(payload.buffer.array(), 0, payload.buffer.limit());
         final UdpPacket copy = new UdpPacket(bufferCopy);
         this.executor.submit(new Runnable() {
            @Override
            public void run() {
               try {
                  UDPChannelReader.this.sendPacket(fromAddress, toAddress, copy);
               } catch (IOException e) {
                  UDPChannelReader.this.logger.error("Error sending payload", e);
               }

            }
         });
      } else {
         // Reached when no channel has a local address, or the map is empty after stop.
         this.logger.warn("Cannot send to {} using {}, dropping", addressTo, this.connectionType);
      }
   }

   /**
    * Runs on the executor. Before the first reader thread signals, it waits up to 10 seconds; an
    * interrupt or a timeout ends the wait quietly, and the checks below then decide whether the
    * packet is sent.
    */
   public void sendPacket(InetSocketAddress localAddress, InetSocketAddress serverAddress, UdpPacket payload) throws IOException {
      if (!this.initialized.get()) {
         if (this.logger.isTraceEnabled()) {
            this.logger.trace("Waiting for reader thread initialization");
         }

         synchronized(this.initialized) {
            try {
               if (!this.initialized.get()) {
                  this.initialized.wait(10000L);
               }
            } catch (InterruptedException e) {
            }
         }

         this.logger.trace("Reader thread initialized");
      }

      // Packets are dropped with a debug log while the reader is stopped or no server was chosen.
      if (this.running && serverAddress != null) {
         if (this.logger.isDebugEnabled() && serverAddress.getPort() != 53) {
            this.logger.debug("UDP {}/{} > {}, len={} from={}", this.localAddressInside, this.localAddressOutside, serverAddress, payload.getUdpLength(), this.statSourceName);
         }

         ByteBuffer bb = payload.buffer;
         // Skip the IP and UDP headers
         bb.position(payload.ipHeaderLength + 8);
         int dataStart = bb.position();
         // getUdpLength includes the 8-byte UDP header. For example, a 20-byte IP header and a UDP
         // length of 40 give position 28 and limit 60, which sends 32 data bytes.
         bb.limit(payload.getUdpLength() + dataStart - 8);
         // Map values are expected to be ReaderChannelInfo; they are created that way in
         // updateLocalAddresses.
         UDPChannelReader.ChannelInfo info = this.serverAddressChannelInfo.get(serverAddress);
         DatagramChannel channel = ((UDPChannelReader.ReaderChannelInfo) info).channel;
         if (channel == null) {
            this.logger.warn("udpChannel null, dropping from {} to {}", localAddress, serverAddress);
         } else {
            try {
               channel.send(bb, serverAddress);
               this.lastUsed = System.currentTimeMillis();
               long apid = this.moboVpnManager.getPreferences().getLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID);
               ConnectionType ct = this.connectionType;
               if (ct == null) {
                  ct = this.connectionTypeProvider.getCurrent().connectionType;
               }

               String sourceLabel = this.getStatSourceName(serverAddress.getPort());
               String portLabel = Integer.toString(serverAddress.getPort());
               String hostname = "";

               try {
                  // An unresolved socket address has a null InetAddress; the resulting exception
                  // leaves hostname empty.
                  hostname = serverAddress.getAddress().getHostAddress();
               } catch (NullPointerException e) {
               }

               // The reported length is the buffer limit, which counts the IP and UDP header bytes
               // before the data.
               long length = (long) bb.limit();
               String networkName = this.connectionTypeProvider.getNetworkInfo(ct).name;
               ConnectionType activeType = this.moboVpnManager.getActiveConnectionType();
               BondingManager bonding = this.bondingManager;
               this.statsReporter.reportUsage(sourceLabel, portLabel, hostname, length, 0L, "UDP", ct, networkName, activeType, apid, bonding == null ? 0 : bonding.getBondingState(), this.firstPacket, this.getBondMode());
               this.firstPacket = false;
               String logMessage = null;
               int diff;
               // Locked so the counter update and lastReportedDiff change together. A warning
               // fires each time the gap grows by more than 10 since the last warning: from 0, a
               // gap of 11 warns and records 11, and the next warning comes at 22. A gap of zero
               // resets the baseline.
               synchronized(this) {
                  diff = this.sentCount.incrementAndGet() - this.receivedCount.get();
                  if (diff - this.lastReportedDiff > 10) {
                     if (this.connectionType != null) {
                        logMessage = this.connectionType.toString() + "DNS response diff: " + diff;
                     }

                     this.lastReportedDiff = diff;
                  } else if (diff == 0) {
                     this.lastReportedDiff = 0;
                  }
               }

               if (logMessage != null) {
                  this.logger.warn(logMessage);
               } else {
                  this.logger.debug("DNS response diff: {}", diff);
               }
            } catch (SocketException e) {
               // While running, a socket error answers the client with an ICMP port-unreachable
               // message and restarts the monitor if the device has lost its address.
               if (this.running) {
                  this.sendPortUnreachable(payload);
                  if (!this.networkMonitor.hasValidAddress()) {
                     this.networkMonitor.restart(new StringBuilder("No valid ip address, restarting (error writing to server) ").append(e.toString()).toString(), false);
                  }
               } else {
                  this.logger.info("Reader not running, send failed");
               }
            } catch (Exception e) {
               // Any other failure is only logged, and the packet is lost.
               this.logger.error("Can't send udp", e);
            }

         }
      } else {
         this.logger.debug("sendToServer before start: to={}", serverAddress);
      }
   }

   /**
    * Wraps a reply from addressFrom into an IP packet addressed to the client and writes it into
    * the tunnel. It drops the reply when either address is null. Stats are reported after sendLock
    * is released.
    */
   public void writeToClient(InetSocketAddress addressFrom, InetSocketAddress to, ByteBuffer bb) throws IOException {
      if (addressFrom != null && to != null) {
         synchronized(this.sendLock) {
            IpHeader packet = this.getIpHeader(addressFrom.getAddress(), to.getAddress());
            // IPv4: TTL byte and flags byte
            if (packet.version == 4) {
               packet.buffer.put(8, (byte)49);
            }

            if (packet.version == 4) {
               packet.buffer.put(6, (byte)0);
            }

            try {
               // An overflow becomes an IOException that records how many payload bytes were left.
               packet.build(0, addressFrom, to, bb, false);
            } catch (BufferOverflowException e) {
               throw new IOException("Error building packet: from=" + addressFrom.getAddress() + " to=" + to.getAddress() + " remaining=" + bb.remaining(), e);
            }

            this.logger.debug("UDP: bytes={} {} << {}", bb.position(), to, addressFrom);
            this.networkMonitor.write(packet, bb);
         }

         this.reportStats(addressFrom, bb);
      } else {
         this.logger.error("Invalid address, dropping: to={} from={}", to, addressFrom);
      }

   }

   /**
    * The address only decides between a direct queue, the first listed server as fallback, or a
    * verify failure on an empty list. queuePayload still picks the channel by idle time.
    */
   public void sendToAddress(InetSocketAddress serverAddress, UdpPacket payload) {
      if (this.serverAddresses.contains(serverAddress)) {
         this.queuePayload(this.localAddressOutside, serverAddress, payload);
      } else if (!this.serverAddresses.isEmpty()) {
         InetSocketAddress defaultServer = this.serverAddresses.get(0);
         this.logger.debug("UDP: {} sending {} to default {}", this.connectionType, serverAddress, defaultServer);
         this.queuePayload(this.localAddressOutside, defaultServer, payload);
      } else {
         Asserts.verify(false, "Unknown server address " + serverAddress + " connectionType=" + this.connectionType);
      }

   }

   /**
    * Handles IPv4 only. The body quotes the original IP header and the first 8 UDP bytes, and the
    * addresses are swapped so the error appears to come from the destination the client tried to
    * reach.
    */
   public void sendPortUnreachable(UdpPacket payload) throws IOException {
      if (payload.ipVersion == 4) {
         IcmpPacket icmp = this.icmpPacket;
         icmp.setDestinationAddress(payload.sourceAddress);
         icmp.setSourceAddress(payload.destinationAddress);
         // ICMP type 3 (destination unreachable), code 0
         icmp.buffer.put(icmp.headerOffset + 0, (byte)3);
         icmp.buffer.put(icmp.headerOffset + 1, (byte)0);
         int len = payload.ipHeaderLength + 8;
         icmp.writeHeader(0, len);
         // The checksum covers the 8-byte ICMP header and then the quoted bytes; its one's
         // complement is kept in 16 bits.
         long sum = icmp.checksum.update(0L, icmp.buffer, icmp.headerOffset, 8);
         sum = icmp.checksum.update(sum, payload.buffer, 0, len);
         sum = ~sum & 65535L;
         icmp.buffer.putShort(icmp.headerOffset + 2, (short)((int)sum));
         icmp.buffer.rewind();
         // The payload buffer is narrowed to the quoted bytes, so the write sends exactly the ICMP
         // body.
         payload.buffer.position(0);
         payload.buffer.limit(len);
         this.networkMonitor.write(this.icmpPacket, payload.buffer);
      }

   }

   /**
    * Sorts both the caller's list and the current list in place with AddressComparator before
    * comparing them. On a change it stops the reader, which clears the list and map, and then
    * installs the new list. It does not call start again.
    */
   public void updateServerAddresses(List<InetSocketAddress> serverAddresses) throws IOException, NotFoundException {
      Asserts.check(serverAddresses != null && !serverAddresses.isEmpty());
      List<InetSocketAddress> current = this.serverAddresses;
      AddressComparator comp = new AddressComparator(this);
      Collections.sort(serverAddresses, comp);
      Collections.sort(current, comp);
      if (!serverAddresses.equals(current)) {
         this.logger.warn("Updating server addresses: {}->{}, stopping {} reader", this.serverAddresses, serverAddresses, this.connectionType);
         this.stop();
         this.serverAddresses.addAll(serverAddresses);
         boolean wasRunning = this.running;
         if (!this.serverAddressesSet) {
            this.serverAddressesSet = true;
         } else {
            this.logger.warn("Restarting VPN for DNS servers change");
            // Every change after the first pauses the monitor, which restarts the VPN.
            this.networkMonitor.pause(true, true);
         }
      }

      // After a change running is false, so this resolves addresses without a rebind. A rebind
      // happens only for an unchanged list on a running reader whose interface address moved.
      if (this.updateLocalAddresses(serverAddresses, this.connectionType)) {
         this.rebindChannels(true);
      }

   }

   /**
    * For each server, picks the monitor's local address of the same family: IPv6 only when the
    * monitor has one, and IPv4 only when it is really Inet4Address. Each matched server gets a
    * fresh port from nextPort on every call. For example, servers [v4, v6] on an IPv4-only network
    * give v4 an address, leave v6 without one, and do not throw.
    */
   public boolean updateLocalAddresses(List<InetSocketAddress> serverAddresses, ConnectionType connectionType) throws NotFoundException {
      NetworkMonitor.LocalAddresses addresses = this.networkMonitor.getValidAddress(true, connectionType);
      boolean foundLocal = false;
      boolean reinitChannel = false;

      for (InetSocketAddress serverAddress : serverAddresses) {
         UDPChannelReader.ChannelInfo info = this.serverAddressChannelInfo.get(serverAddress);
         if (info == null) {
            info = new UDPChannelReader.ReaderChannelInfo(serverAddress);
         }

         InetAddress localAddress;
         if (serverAddress.getAddress() instanceof Inet6Address && addresses.hasIpv6()) {
            localAddress = addresses.ipv6;
         } else if (serverAddress.getAddress() instanceof Inet4Address) {
            localAddress = addresses.ipv4;
            if (!(localAddress instanceof Inet4Address)) {
               localAddress = null;
            }
         } else {
            localAddress = null;
         }

         if (localAddress != null) {
            if (this.running) {
               InetSocketAddress previous = info.localAddress;
               // Channels need rebuilding only when a running reader's existing interface address
               // differs from the new one.
               if (previous != null && !previous.getAddress().equals(localAddress)) {
                  reinitChannel = true;
               }
            }

            info.localAddress = new InetSocketAddress(localAddress, nextPort());
            this.logger.warn("updateLocalAddresses: srvAddr={} localAddressOutside now {} interface addresses {}", serverAddress, info.localAddress, addresses);
            this.serverAddressChannelInfo.put(serverAddress, info);
            foundLocal = true;
         } else {
            // New info for an unmatched server is not stored; an existing entry stays but is
            // skipped by queuePayload.
            info.localAddress = null;
            this.logger.error("No local interface with matching address family: server={} type={} local4={} local6={}", serverAddress, connectionType, addresses.ipv4, addresses.ipv6);
         }
      }

      // Throws only when no server at all matched a local interface.
      if (!foundLocal) {
         throw new NotFoundException("No local interface with matching address family: servers=" + serverAddresses + "type=" + connectionType + " local4=" + addresses.ipv4 + " local6=" + addresses.ipv6);
      }

      return reinitChannel;
   }

   /**
    * writeToClient passes the server's address here, so the labels and hostname describe the
    * remote server. The byte count goes in the inbound position, unlike sendPacket's outbound
    * count.
    */
   public void reportStats(InetSocketAddress to, ByteBuffer bb) {
      long apid = this.moboVpnManager.getPreferences().getLong(MelvinorPreference.NETWORK_ACCESS_POINT_ID);
      ConnectionType ct = this.connectionType != null ? this.connectionType : this.connectionTypeProvider.getCurrent().connectionType;
      String sourceLabel = this.getStatSourceName(to.getPort());
      String portLabel = Integer.toString(to.getPort());
      String hostname = "";

      try {
         hostname = to.getAddress().getHostAddress();
      } catch (NullPointerException e) {
      }

      this.statsReporter.reportUsage(sourceLabel, portLabel, hostname, 0L, (long)bb.limit(), "UDP", ct, this.connectionTypeProvider.getNetworkInfo(ct).name, this.moboVpnManager.getActiveConnectionType(), apid, this.bondingManager == null ? 0 : this.bondingManager.getBondingState(), this.firstPacket, this.getBondMode());
      this.firstPacket = false;
      if (this.bondingManager != null) {
         // The received byte count is also credited to the bonding manager under this connection
         // type.
         this.bondingManager.recordReceived(ct, bb.limit());
      }

   }

   @Override
   public int getPort() {
      return this.localAddressOutside.getPort();
   }

   @Override
   public void send(UdpPacket payload) {
      // The primary server is only nominal; queuePayload chooses the actual channel.
      this.queuePayload(this.localAddressOutside, this.serverAddress, payload);
   }

   @Override
   public long getLastUsed() {
      return this.lastUsed;
   }

   @Override
   public synchronized boolean start() {
      if (this.serverAddresses.isEmpty()) {
         this.logger.error("No server addresses, not starting: {}", this);
         return false;
      } else {
         if (!this.running) {
            this.logger.debug("Starting UDP reader: type={} port={}", this.connectionType, this.localAddressOutside.getPort());
            this.running = true;
            Asserts.check(!this.serverAddresses.isEmpty());

            for (InetSocketAddress serverAddress : this.serverAddresses) {
               UDPChannelReader.ChannelInfo info = this.serverAddressChannelInfo.get(serverAddress);
               if (info != null) {
                  Asserts.check(info instanceof UDPChannelReader.ReaderChannelInfo);
                  UDPChannelReader.ReaderChannelInfo pinfo = (UDPChannelReader.ReaderChannelInfo) info;
                  // The client-side address is passed as localAddress and the bound outside
                  // address as remoteAddress.
                  UDPChannelReader.ReaderTask runnable = new UDPChannelReader.ReaderTask(this.logger, this.localAddressInside, this.initialized, this.networkMonitor, this.bufferSize, serverAddress, pinfo.localAddress, this);
                  String name = this.getClass().getSimpleName() + (this.connectionType == null ? "" : "-" + this.connectionType) + "-" + pinfo.localAddress.getPort();
                  pinfo.thread = new Thread(runnable, name);
                  pinfo.thread.start();
                  this.logger.warn("Started UDP reader {}: id={} src={} dest={}", pinfo.thread.getName(), pinfo.thread.getId(), this.localAddressInside, serverAddress);
               }
            }
         }

         return this.running;
      }
   }

   @Override
   public synchronized void stop() {
      try {
         if (this.running) {
            this.running = false;

            for (InetSocketAddress addr : this.serverAddressChannelInfo.keySet()) {
               UDPChannelReader.ReaderChannelInfo pinfo = (UDPChannelReader.ReaderChannelInfo) this.serverAddressChannelInfo.get(addr);
               Thread thread = pinfo.thread;
               // An entry is closed only when both its thread and its channel are present.
               if (thread != null && pinfo.channel != null) {
                  this.logger.warn("Stopping {}/{} UDP reader {}: id={}", this.connectionType, addr, thread.getName(), pinfo.thread.getId());
                  synchronized(this.channelLock) {
                     this.channelFactory.close(pinfo.channel);
                     pinfo.channel = null;
                  }

                  this.logger.warn("Stopped {}/{} UDP reader {}: id={}", this.connectionType, addr, pinfo.thread.getName(), pinfo.thread.getId());
                  pinfo.thread = null;
               }
            }
         }

         this.clearServerAddresses();
      } catch (Throwable e) {
         this.logger.error("Unexpected error stopping " + this.connectionType + " reader", e);
      }

   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("UDPChannelReader{port=");
      sb.append(this.getPort());
      sb.append(", state=").append(this.state);
      sb.append(", connectionType=").append(this.connectionType);
      sb.append(", isRunning=").append(this.running);
      sb.append(", lastUsed=").append(this.lastUsed);
      sb.append(", localAddressInside=").append(this.localAddressInside);
      sb.append(", localAddressOutside=").append(this.localAddressOutside);
      sb.append(", initialized=").append(this.initialized);
      sb.append(", bufferSize=").append(this.bufferSize);
      sb.append(", serverAddressChannelInfo=").append(this.serverAddressChannelInfo);
      sb.append(", statSourceName='").append(this.statSourceName).append('\'');
      sb.append('}');
      return sb.toString();
   }

   @Override
   public InetSocketAddress getServerAddress() {
      return this.serverAddress;
   }

   @Override
   public InetSocketAddress getLocalAddress() {
      return this.localAddressInside;
   }

   // IP protocol number for UDP
   @Override
   public int getProtocol() {
      return 17;
   }

   /**
    * A separate type so ReaderTask can stop the whole reader on a binding failure, while other
    * start errors are only logged.
    */
   public static class BindingException extends IOException {
      public BindingException(String message) {
         super(message);
      }
   }

   /**
    * One per server channel. It sets up the owner's ICMP packet and channel, releases waiting
    * senders, then loops receiving until the owner stops.
    */
   public static class ReaderTask implements Runnable {
      public final Logger logger;
      public final InetSocketAddress localAddress;
      public final AtomicBoolean initialized;
      public final NetworkMonitor networkMonitor;
      public final ByteBuffer buffer;
      public final InetSocketAddress serverAddress;
      public final InetSocketAddress remoteAddress;
      public UDPChannelReader owner;

      public ReaderTask(Logger logger, InetSocketAddress localAddress, AtomicBoolean initialized, NetworkMonitor networkMonitor, int bufferSize, InetSocketAddress serverAddress, InetSocketAddress remoteAddress, UDPChannelReader owner) {
         this.logger = logger;
         this.localAddress = localAddress;
         this.initialized = initialized;
         this.networkMonitor = networkMonitor;
         // Each thread has its own receive buffer of bufferSize bytes; a larger datagram is cut to
         // fit.
         this.buffer = ByteBuffer.allocate(bufferSize);
         this.serverAddress = serverAddress;
         this.remoteAddress = remoteAddress;
         this.owner = owner;
      }

      @Override
      public void run() {
         this.logger.debug("Reader thread started");
         UDPChannelReader.ChannelInfo info = this.owner.serverAddressChannelInfo.get(this.serverAddress);
         boolean success = info != null;

         try {
            Asserts.check(success);
            InetAddress local;
            if (this.localAddress == null) {
               // Without a client address, the ICMP packet uses the local host address.
               local = InetAddress.getLocalHost();
            } else {
               local = this.localAddress.getAddress();
            }

            this.owner.icmpPacket = new IcmpPacket(local, local);
            this.owner.recreateChannel(false, this.serverAddress, info);
         } catch (UDPChannelReader.BindingException e) {
            this.logger.error(new StringBuilder("Can't start udpReader: ").append(e.getMessage()).toString());
            this.owner.running = false;
         } catch (Exception e) {
            this.logger.error("Can't start udpReader", e);
         }

         this.initialized.set(true);
         synchronized(this.initialized) {
            this.initialized.notifyAll();
         }

         this.logger.debug("Reader thread initialized");

         // Every pass that does not deliver a packet counts as a failure; more than 20 in a row
         // rebuild the channel, and a failed rebuild restarts the monitor. For example, a null
         // channel sleeps 1 second per pass and is rebuilt after about 21 seconds.
         try {
            int consecutiveFailures = 0;
            InetSocketAddress addressFrom = null;

            while (this.owner.running) {
               if (consecutiveFailures > 20) {
                  this.logger.error("Too many consecutive send failures, recreating channel");

                  try {
                     this.owner.recreateChannel(false, this.serverAddress, info);
                     consecutiveFailures = 0;
                  } catch (IOException e) {
                     this.logger.error("Unable to recreate channel!!!", e);
                     this.networkMonitor.restart("UDPChannelReader unable to recreate channel");
                  } catch (NotFoundException e) {
                     this.logger.error("Unable to recreate channel!!!", e);
                     this.networkMonitor.restart("UDPChannelReader unable to recreate channel");
                  }
               }

               this.buffer.clear();

               try {
                  DatagramChannel channel = ((UDPChannelReader.ReaderChannelInfo) info).channel;
                  if (channel == null) {
                     this.logger.error("udpChannel is null, pausing thread");
                     Thread.sleep(1000L);
                  } else {
                     // addressFrom is null unless a datagram was received.
                     addressFrom = (InetSocketAddress) channel.receive(this.buffer);
                  }

                  if (this.logger.isDebugEnabled() && this.serverAddress.getPort() != 53) {
                     this.logger.debug("UDP {}/{} < {} len={} from={}", this.localAddress, this.remoteAddress, addressFrom, this.buffer.remaining(), this.owner.statSourceName);
                  }

                  this.owner.lastUsed = System.currentTimeMillis();
                  if (addressFrom != null && this.localAddress != null) {
                     // Flipped so onPacketReceived reads exactly the received bytes.
                     this.buffer.flip();
                     this.owner.onPacketReceived(addressFrom, this.buffer);
                     consecutiveFailures = 0;
                     addressFrom = null;
                     continue;
                  }

                  this.logger.warn("Cannot send to client, addressfrom={} localAddressInside={} bytes={}", addressFrom, this.localAddress, this.buffer.remaining());
                  ++consecutiveFailures;
                  addressFrom = null;
                  continue;
               } catch (ClosedChannelException e) {
                  // A closed channel usually means another thread is swapping it, so the loop
                  // sleeps one second before trying again.
                  try {
                     Thread.sleep(1000L);
                  } catch (InterruptedException interrupted) {
                  }
               } catch (IOException e) {
                  if (!(e instanceof AsynchronousCloseException)) {
                     this.logger.warn(e.getLocalizedMessage(), e);
                  }
               } catch (InterruptedException e) {
                  this.logger.warn(e.getLocalizedMessage(), e);
               } catch (Throwable e) {
                  this.logger.error("Unexpected error", e);
               }

               ++consecutiveFailures;
            }
         } finally {
            this.logger.warn("Exiting reader thread");
         }
      }
   }

   /**
    * channel is swapped under the owner's channelLock; bindFailures counts consecutive bind
    * failures for the wildcard fallback in recreateChannel.
    */
   public static class ReaderChannelInfo extends UDPChannelReader.ChannelInfo {
      public DatagramChannel channel;
      public Thread thread;
      public AtomicInteger bindFailures = new AtomicInteger(0);

      public ReaderChannelInfo(InetSocketAddress serverAddress) {
         this.serverAddress = serverAddress;
      }
   }

   public static class ChannelInfo {
      public InetSocketAddress serverAddress;
      public InetSocketAddress localAddress;
      public long lastSend;
      public long lastReceive;

      public long getIdleTime() {
         long lastReceive = this.lastReceive;
         long lastSend = this.lastSend;
         // If a reply came after the last send, the value is the gap between them, the response
         // latency. Otherwise it is the time since the last send. For example, send 1000 and
         // receive 1040 give 40, while send 2000 with no later receive at time 2500 gives 500.
         return lastReceive >= lastSend ? lastReceive - lastSend : System.currentTimeMillis() - this.lastSend;
      }
   }

   public interface PacketListener {
      /**
       * Receives the server address, the client address and the payload, replacing writeToClient.
       */
      void onPacket(InetSocketAddress from, InetSocketAddress to, ByteBuffer buffer) throws IOException;
   }

   /**
    * Within this class it is read only by toString.
    */
   public static class ReaderCounters {
      public AtomicInteger sent = new AtomicInteger(0);
      public AtomicInteger received = new AtomicInteger(0);
      public long lastTime = 0L;

      public int getSentCount() {
         return this.sent.get();
      }
   }
}
