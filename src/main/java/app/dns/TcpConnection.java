/*
 * Terminates TCP connections that apps open through the VPN tun interface. It runs the TCP state
 * machine on client segments, tracks sequence numbers, acks and the client window, and writes
 * reply segments back through vpnWriter. Client payload is queued into upstreamBuffer for a
 * request handler: an HTTP parser path, or a passthrough handler made by handlerFactory. Data in
 * downstreamBuffer is cut into MSS-sized segments by sendPayload. readLock guards packet
 * processing, selector events and key dispatch, and writeLock guards segment emission.
 * reinitialize must run before the first handlePacket, which drives LISTEN through SYN_RECEIVED to
 * ESTABLISHED, while processKey and checkRetransmit push data and resends toward the client.
 */
package app.dns;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.SynPacket;
import com.velledex.net.packets.TcpPacket;
import com.velledex.net.packets.TcpSegment;
import com.velledex.net.packets.TcpSegment.TcpState;
import com.velledex.net.packets.TcpTimestampPacket;
import com.velledex.net.packets.TlsSniParser;
import com.velledex.utilities.ByteBufferHelper;
import com.velledex.utilities.Platform;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.VPNIOException;
import com.velledex.web.net.DnsBlockNotifier;
import com.velledex.cacheengine.manager.UiHelper;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.text.ParseException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.slf4j.Logger;

import app.bandwidth.ConnectionStats;
import app.bandwidth.SelectorEvent;
import app.bandwidth.SocketManager;
import app.cache3.BitrateManager;
import app.dcp.AddressResolver;
import app.dcp.ClientConnection;
import app.dcp.HandlerContext;
import app.dcp.CookieWatcher;
import app.dcp.ProxyRequest;
import app.dcp.ProxyTracker;
import app.dcp.RequestManager;
import app.dcp.StopwatchListener;
import app.dns2.NetworkController;
import app.core.CacheMode2;
import app.core.PacketData;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.TaskScheduler;
import app.files.io.CsvFileManagerApi;

import static app.core.Preconditions2.check;
import static app.core.Preconditions2.checkWithArgs;
import static app.core.Preconditions2.checkWithMessage;
import static com.velledex.net.packets.TcpSegment.TcpState.CLOSED;
import static com.velledex.net.packets.TcpSegment.TcpState.CLOSE_WAIT;
import static com.velledex.net.packets.TcpSegment.TcpState.ESTABLISHED;
import static com.velledex.net.packets.TcpSegment.TcpState.FIN_WAIT_1;
import static com.velledex.net.packets.TcpSegment.TcpState.FIN_WAIT_2;
import static com.velledex.net.packets.TcpSegment.TcpState.LAST_ACK;
import static com.velledex.net.packets.TcpSegment.TcpState.LISTEN;
import static com.velledex.net.packets.TcpSegment.TcpState.SYN_RECEIVED;
import static com.velledex.net.packets.TcpSegment.TcpState.TIME_WAIT;

/**
 * Per-connection TCP endpoint; the same instance is reused across connections by calling
 * reinitialize with a new address tuple.
 */
public class TcpConnection extends ClientConnection
{

   /**
    * Callbacks to the owner: onClosed fires from the finally block of sendRst, and onStateChanged
    * fires from setState before the state field is updated.
    */
   public interface Listener
   {
      void onClosed(TcpConnection conn);
      void onStateChanged(TcpConnection conn, TcpState state);
   }



   /**
    * Last direction in which payload moved: transferBuffer sets UPSTREAM and flushAndCount sets
    * DOWNSTREAM when data is pending; isExpiredWith applies the idle limit only while it is
    * DOWNSTREAM.
    */
   public enum Direction
   {
      UPSTREAM,
      DOWNSTREAM,
   }

   /**
    * Only handed on to DnsBlockNotifier.checkPacketBlocked when a passthrough handler is created.
    */
   public final CsvFileManagerApi tlsContext;
   public HostServices vpnWriter;
   public final Listener listener;
   /**
    * Reusable header templates, built in reinitialize addressed from the destination back to the
    * client; every outgoing segment picks tsPacket when useTimestamps is set, else plainPacket.
    */
   public TcpPacket plainPacket;
   public TcpTimestampPacket tsPacket;
   public InetSocketAddress srcAddress;
   public InetSocketAddress dstAddress;
   /**
    * Next sequence number expected from the client; it goes out as the ack field of every segment
    * we send and is advanced by payload length, or by one for SYN and FIN.
    */
   public volatile long ackNumber;
   /**
    * Highest client ack accepted by checkAck; retransmit and the CLEAR buffer event rewind seqOut
    * to this value.
    */
   public volatile long lastAck;
   /**
    * Sequence number at which the current downstream buffer contents end, or 0 when unset; an ack
    * reaching it clears the buffer so the handler can refill it.
    */
   public volatile long seqOutBufferEnd;
   /**
    * Sequence number of the last in-order client segment; a segment that repeats it is treated as
    * a duplicate or window update.
    */
   public volatile long lastSeqIn;
   /**
    * Bytes the client can still accept, computed as (clientWindow << windowScale) + ack - seqOut
    * and clamped at 0; sendPayload subtracts what it writes.
    */
   public volatile int remoteWindow;
   public TcpState state = LISTEN;
   /**
    * Next sequence number we send; SYN and FIN each consume one, and sendPayload advances it when
    * asked to.
    */
   public AtomicLong seqOut = new AtomicLong();
   public boolean useTimestamps;
   public volatile long clientIsn;
   public volatile int mss;
   /**
    * Shift applied to the client's raw window field before it is used as remoteWindow.
    */
   public volatile int windowScale;
   public volatile int clientWindow;
   public int ipVersion;
   public int destPort;
   public boolean httpLogged;
   public Pipe pipe;
   public boolean blockChecked;
   public Direction dataDirection;
   /**
    * Set only while flushAndCount writes, so a second flush on the same connection logs and skips
    * instead of interleaving segments.
    */
   public volatile boolean writing = false;
   /**
    * One-shot flag copied from the handler's needsSelector and cleared by consumeSelectorNeeded.
    */
   public volatile boolean selectorNeeded = false;
   public volatile boolean passthru = false;
   /**
    * Lock order: sendRst refuses to run while readLock is held, so resets are issued after a
    * synchronized block has unwound.
    */
   public final Object readLock = new Object();
   public final Object writeLock = new Object();
   /**
    * Wall-clock time of the last client segment; isTimedOutInTimeWait measures from it.
    */
   public long lastReceived = 0;
   /**
    * Count of duplicate acks for lastAck with no payload; more than 1 triggers a resend and more
    * than 50 resets the connection.
    */
   public int reackCount = 0;
   /**
    * Retransmit attempts for the current unacked data; checkRetransmit throws after 10, and a full
    * ack resets it.
    */
   public int retransmitCount = 0;
   /**
    * Reused for each TLS record; cleared before every SNI parse.
    */
   public StringBuilder sniBuilder = new StringBuilder();

   /**
    * Starts at -1 and is set to mss whenever sendPayload runs as a retransmit.
    */
   public volatile int maxRecvBytes = -1;

   /**
    * Wall-clock time of the last ACK-bearing segment in ESTABLISHED; returned by getLastActivity
    * for the retransmit timer.
    */
   public long lastAckTime;

   /**
    * Stores the writer, listener and TLS context, then hooks downstreamBuffer events so a cleared
    * buffer rewinds the send sequence.
    */
   public TcpConnection(int id, AddressResolver addressResolver, HostServices vpnWriter,
      CookieWatcher cookieWatcher,
      SocketManager socketManager, HandlerContext connectionRegistry,
      BitrateManager bitrateManager, ProxyTracker proxyTracker, ConnectionStats scheduler,
      NetworkController sslContext, UiHelper cacheManager, Listener listener, CsvFileManagerApi tlsContext)
   {
      super(id, addressResolver, cookieWatcher, socketManager, connectionRegistry, bitrateManager, proxyTracker, scheduler,
         sslContext, cacheManager);
      this.vpnWriter = vpnWriter;
      this.listener = listener;
      this.tlsContext = tlsContext;

      this.downstreamBuffer.setCallback(new SimpleCallbackAPI()
      {
         @Override
         public void callback(Object arg)
         {
            handleBufferEvent((ProxyRequest.BufferEvent) arg);
         }

         private void handleBufferEvent(ProxyRequest.BufferEvent arg)
         {
            switch (arg)
            {
               // A cleared buffer drops unacked bytes, so seqOut and seqOutBufferEnd return to
               // lastAck and the next write starts from the first unacked byte; for example
               // lastAck=1000 and seqOut=1500 both become 1000.
               case CLEAR:
                  // reset seqOut to lastAck so we can retransmit
                  synchronized (readLock)
                  {
                     // CLEAR is expected only once the buffer holds no data at all.
                     check(downstreamBuffer.getDataEnd() == 0);
                     if (canRetransmit())
                     {
                        logger.warn("Clearing retransmit: lastack={} seqOut={} seqOutBufferEnd={}", lastAck, seqOut, seqOutBufferEnd);
                        seqOut.set(lastAck);
                        seqOutBufferEnd = lastAck;
                     }
                  }
                  break;
               case SETBUFFER:
                  break;
               default:
                  check(false);
            }
         }
      });
      logger.debug("Created new {}: {} vpnPlatform={} scheduler={}", getClass().getSimpleName(), this,
         vpnWriter, scheduler);
   }

   /**
    * By the time a first response arrives the handler must have been accepted, so a failing
    * connectHandler here is a check failure.
    */
   @Override
   public void onRequestConnected(StopwatchListener requestHandler)
   {
      checkWithMessage(connectHandler(requestHandler),
         "Unexpected failure, should have already been connected to get first response");
   }

   /**
    * Closes both sides and detaches the server key so the selector stops dispatching to this
    * connection; stashConnection(null, null) runs only when a server key existed.
    */
   private void closeChannels()
   {
      if (clientChannel != null)
      {
         connectionCloser.close(clientChannel);
         clientChannel = null;
      }
      if (serverKey != null)
      {
         connectionCloser.close(serverKey.channel());
         serverKey.attach(null);
         serverKey = null;
         stashConnection(null, null);
      }
   }

   /**
    * True in every state where payload may no longer flow to the client; only ESTABLISHED,
    * CLOSE_WAIT, FIN_WAIT_1 and FIN_WAIT_2 allow sending.
    */
   private boolean isSendBlocked(TcpState state)
   {
      return state != ESTABLISHED
         && state != CLOSE_WAIT
         && state != FIN_WAIT_1
         && state != FIN_WAIT_2;
   }

   /**
    * Lets the handler service its key; when it then reports hasPendingData the client side is
    * closed: FIN with FIN_WAIT_1 from ESTABLISHED, FIN with LAST_ACK from CLOSE_WAIT, then state
    * reset and channels closed.
    */
   private void handleHandlerKey(SelectionKey key) throws IOException
   {

      requestHandler.onKeySelected(key);
      if (requestHandler.hasPendingData())
      {
         if (getState() == ESTABLISHED)
            sendFin();
         else if (getState() == CLOSE_WAIT)
            sendFinAndSetState(LAST_ACK);
         resetState();
         closeChannels();
      }

      // First data into an empty send window fixes the end marker, e.g. seqOut=5000 with 1200
      // bytes waiting gives seqOutBufferEnd=6200.
      if (seqOutBufferEnd == 0 && downstreamBuffer.getRemainingData() > 0)
      {
         seqOutBufferEnd = seqOut.get() + downstreamBuffer.getRemainingData();
         logger.debugWithLongs("id={} seqOutBufferEnd={}", id, seqOutBufferEnd);
      }

   }

   @Override
   public void resetState()
   {
      closeWithLock(true);
   }

   /**
    * lock=false lets callers that already hold readLock reset without re-locking.
    */
   public void closeWithLock(boolean lock)
   {
      if (lock)
      {
         synchronized (readLock)
         {
            super.resetState();
         }
      }
      else
      {
         super.resetState();
      }
   }

   /**
    * Replaces any previous pipe with a new non-blocking pipe whose sink is registered for
    * OP_WRITE, so the selector gets a key for this connection that processKey answers by flushing.
    * On failure the error is only logged and clientKey stays as it was.
    */
   public void registerPipe(Selector selector)
   {
      closePipe();

      try
      {
         Pipe pipe = Pipe.open();
         this.pipe = pipe;
         Pipe.SinkChannel sinkChannel = pipe.sink();
         sinkChannel.configureBlocking(false);

         this.clientKey = sinkChannel.register(selector, SelectionKey.OP_WRITE, this);

         logger.trace("Registered pipe, pipe={}, ourKey={}", pipe, this.clientKey);
      }
      catch (Exception ex)
      {
         logger.error("Error creating pipe", ex);
      }

   }

   /**
    * A waiting second handler is registered first; otherwise the event's selector is remembered, a
    * pipe is added when throttling is active, and a ready handler is registered with the selector.
    */
   public void handleRequestEvent(SelectorEvent.Event event) throws IOException
   {
      if (awaitingHandler2)
      {
         registerSecondHandler();
      }
      else
      {
         selector = event.getSelector();

         if (throttler.activeCount() > 0)
         {
            registerPipe(event.getSelector());
         }

         if (requestHandler == null)
         {
            logger.warn("requestHandler null");
         }
         else if (requestHandler.isReady())
         {
            requestHandler.registerWith(event.getSelector());
            selectedKey = event.getKey();
         }
      }

   }

   /**
    * Resends unacked downstream data once no ACK has arrived for retransmit milliseconds, measured
    * from lastAckTime. Example: lastAck=1000, seqOut=1500 and dataEnd=2000 give len=500 and
    * rem=1500, so the last 500 buffered bytes go out again starting at sequence 1000.
    */
   public void checkRetransmit(int retransmit) throws IOException
   {
      synchronized (readLock)
      {
         // With nothing to resend, a nonzero attempt counter is logged and zeroed.
         if (!canRetransmit())
         {
            if (retransmitCount != 0)
            {
               logger.error("Retransmits {} but should be 0: seqOutBufferEnd={} lastAck={} seqOut={}",
                  retransmitCount, getSeqOutBufferEnd(), getLastAck(), getSeqOut());
               retransmitCount = 0;
            }

            return;
         }


         if (System.currentTimeMillis() - getLastActivity() >= retransmit)
         {
            // After 10 attempts the IOException lets the caller tear the connection down.
            if (++retransmitCount > 10)
            {
               throw new IOException("Retransmit attempts exceeded: " + retransmitCount);
            }
            if (downstreamBuffer == null)
            {
               throw new IOException("bufferDownstream nulled while in retransmit");
            }

            // reset seq to last ack so we can retransmit
            long start = lastAck;
            int len = (int) (seqOut.get() - lastAck);
            int rem = downstreamBuffer.getDataEnd() - len;

            logger.warn("Retransmit {} attempt={} seqOut={} ack={} seq={} start={} rem={} len={} down.dataStart={} down.dataEnd={}",
               this, retransmitCount, seqOut.get(), lastAck, start, rem, remoteWindow,
               len, downstreamBuffer.getDataStart(), downstreamBuffer.getDataEnd());


            check(downstreamBuffer.getDataEnd() > 0 && rem >= 0 && remoteWindow >= 0);
            seqOut.set(start);
            // sendPayload subtracts what it writes from remoteWindow, so the resent length is
            // added first to keep the window unchanged.
            remoteWindow += len;
            sendPayload(start, rem, len, true, true);
         }

      }
   }


   /**
    * Bare ACK with the current seqOut and ackNumber; onIdle also uses it as a keep-alive.
    */
   public void sendAck()
   {
      synchronized (writeLock)
      {
         sendFlags(TcpSegment.ACK);
      }
   }

   @Override
   public void sendFin()
   {
      sendFinAndSetState(FIN_WAIT_1);
   }

   public void sendAckFor(TcpSegment packet)
   {
      synchronized (writeLock)
      {
         sendFlagsWithSeq(TcpSegment.ACK, packet.getAckNumber(), packet.getSenderTimestamp());
      }
   }

   /**
    * Wakes the selector first, which takes readLock, then sends FIN+ACK and counts the FIN as one
    * sequence number. The new state is set in finally even if sending throws, and nothing happens
    * once CLOSED.
    */
   public void sendFinAndSetState(TcpState newState)
   {
      wakeSelector();

      if (getState() != CLOSED)
      {
         try
         {
            synchronized (writeLock)
            {
               sendFlags(TcpSegment.FIN | TcpSegment.ACK);
               seqOut.getAndIncrement();
            }
         }
         finally
         {
            setState(newState);
         }
      }

   }

   public TcpState getState()
   {
      return state;
   }

   /**
    * Same as sendFinAndSetState, but the segment's sequence number is taken from the ack number of
    * the client segment being answered.
    */
   public void sendFinFor(TcpSegment packet, TcpState newState)
   {
      wakeSelector();

      if (getState() != CLOSED)
      {
         try
         {
            synchronized (writeLock)
            {
               sendFlagsWithSeq(TcpSegment.FIN | TcpSegment.ACK, packet.getAckNumber(), packet.getSenderTimestamp());
               seqOut.getAndIncrement();
            }
         }
         finally
         {
            setState(newState);
         }
      }
   }

   /**
    * Sends a header-only segment from the template using the live seqOut, ackNumber and state.
    */
   public final void sendFlags(int flags)
   {
      sendPacket(flags, logger, srcAddress, dstAddress, seqOut.get(), ackNumber, id, remoteWindow, getState(),
         this.useTimestamps ? tsPacket : plainPacket, vpnWriter);
   }

   /**
    * Like sendFlags, but the ack argument is used as the sequence number.
    */
   public final void sendFlagsWithSeq(int flags, long ack, long senderTstamp)
   {
      sendPacket(flags, logger, srcAddress, dstAddress, ack, ackNumber, id, remoteWindow, getState(),
         this.useTimestamps ? tsPacket : plainPacket, vpnWriter);
   }

   // registers the pipe if it is still missing and throttling is active
   @Override
   public void onRegister(Selector selector)
   {
      if (clientKey == null && throttler.activeCount() > 0)
      {
         registerPipe(selector);
      }
   }

   /**
    * Key dispatch runs under readLock; the catch runs after the lock is released, which sendRst
    * requires, and returning true tells the caller the connection is finished.
    */
   @Override
   public final boolean dispatchKey(SelectionKey key)
   {
      try
      {
         synchronized (readLock)
         {
            return processKey(key);
         }
      }
      catch (ClosedChannelException ex)
      {
         resetConnection();
         return true;
      }
   }

   @Override
   public void countUpstreamBytes(int bytesSent)
   {
   }

   /**
    * Describes the segment with sequence numbers relative to the client's initial sequence number.
    */
   public String describePacket(TcpSegment packet)
   {
      return packet.describe(this.logger, this.clientIsn);
   }

   @Override
   public final void handleEvent(SelectorEvent.Event event) throws IOException
   {
      synchronized (readLock)
      {
         handleRequestEvent(event);
      }
   }

   public int getRemoteWindow()
   {
      return remoteWindow;
   }

   /**
    * Asks for OP_WRITE on the client key only while downstream data remains, otherwise clears
    * interest so an idle pipe does not spin the selector.
    */
   @Override
   public void updateInterestOps()
   {
      if (this.clientKey != null && this.clientKey.isValid())
      {
         if (downstreamBuffer.getRemainingData() > 0)
         {
            this.clientKey.interestOps(SelectionKey.OP_WRITE);
         }
         else
         {
            this.clientKey.interestOps(0);
         }
      }
   }

   /**
    * Emits one header-only segment unless the connection is recycled. The advertised window is the
    * free upstream space, and the checksum is computed over seq, ack and flags. A closed channel
    * is ignored, a VPN I/O failure schedules a reset through reestablish, and other I/O errors are
    * logged.
    */
   public final void sendPacket(int flags, Logger log, InetSocketAddress srcAddr, InetSocketAddress dstAddr, long seq,
      long ack, int id, int remoteWin, TcpState state, TcpPacket packet, HostServices inStream)
   {
      if (isRecycled())
      {
         log.error("TCP handler recycled, skipping send for: packet={} id={} state={}",
            flags, id, state);
         return;
      }
      synchronized (writeLock)
      {
         int window = getUpstreamFree();
         if (log.isTraceEnabled())
         {
            if (packet == tsPacket)
               log.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}",
                  srcAddr, srcAddr.getPort(), dstAddr, seq, ack,
                  flags, TcpSegment.flagsToString(flags), window, tsPacket.getTsEcr());
            else
               log.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}",
                  srcAddr, srcAddr.getPort(), dstAddr, seq, ack,
                  flags, TcpSegment.flagsToString(flags), window);
         }
         else if (log.isDebugEnabled() && (flags & TcpSegment.FIN) != 0)
         {
            log.debug("Vpn <- id=" + id + ", wrote=EOF, remIn=" + upstreamBuffer.getRemainingData()
               + ", remOut="
               + downstreamBuffer.getRemainingData() + ", win=" + remoteWin + ", seq=" + seq + ", state=" +
               state);
         }

         packet.setWindow(window);
         packet.computeChecksum(0, seq, ack, flags);
         try
         {
            inStream.write(packet, null);
         }
         catch (ClosedChannelException ex)
         {
         }
         catch (VPNIOException ex)
         {
            // try closing the tun interface and reestablishing it
            reestablish(ex);
         }
         catch (IOException ex)
         {
            log.error("Error writing packet", ex);
         }
      }

   }

   /**
    * After the base class runs, the end marker moves forward by the given byte count.
    */
   @Override
   public void onBytesAcked(long totalBytesSent)
   {
      super.onBytesAcked(totalBytesSent);
      seqOutBufferEnd += totalBytesSent;
   }

   /**
    * A missing upstream buffer advertises a window of 0.
    */
   public int getUpstreamFree()
   {
      return upstreamBuffer != null ? upstreamBuffer.getFreeSpace() : 0;
   }

   /**
    * Sends at most min(window, remaining) bytes from the buffer's data start at the current seqOut
    * and advances seqOut.
    */
   @Override
   public int writeBuffer(ProxyRequest buf, long window)
   {
      if (seqOutBufferEnd == 0 && buf.getRemainingData() > 0)
      {
         seqOutBufferEnd = seqOut.get() + buf.getRemainingData();
      }
      logger.debugWithLongs("id={} seqOutBufferEnd={} win={} remData={} max={}",
         id, seqOutBufferEnd, remoteWindow, buf.getRemainingData(), window);
      return sendPayload(seqOut.get(), buf.getDataStart(), Math.min(window, buf.getRemainingData()), true, false);
   }

   /**
    * Writes up to total bytes of downstreamBuffer starting at byte offset start and sequence seqP,
    * capped by remoteWindow and split into mss-sized segments. Example: total=3000,
    * remoteWindow=2500 and mss=1000 give segments of 1000, 1000 and 500. It returns bytes written,
    * 0 with no window, or -1 after a runtime error. adv says whether seqOut follows the written
    * bytes, and retransmit marks resends for the buffer.
    */
   public int sendPayload(long seqP, int start, long total, boolean adv, boolean retransmit)
   {
      if (retransmit)
      {
         logger.debug("id={} retransmit: maxBytesToRecv now {}", id, mss);
         maxRecvBytes = mss;
      }
      // when debugging, the caller must hold the read or write lock
      check(seqP > 0 && start >= 0 && total >= 0 && (!logger.isDebugEnabled()
         || Thread.holdsLock(readLock) || Thread.holdsLock(writeLock)));

      // A zero window means the client cannot take data; the caller retries once an ACK reopens
      // the window.
      if (remoteWindow < 1)
      {
         logger.debug("sendPayload skipped: id={} win={} remData={}", id,
            remoteWindow, downstreamBuffer.getRemainingData());
         return 0;
      }

      try
      {
         long seq = seqP;
         int oWin = remoteWindow;
         long toWrite = Math.min(total, oWin);
         int dataStart = start;

         ByteBuffer buffer = downstreamBuffer.getBuffer();


         int i = 0;
         int remWin = oWin;
         boolean failed = false;


         TcpPacket packet = useTimestamps ? tsPacket : plainPacket;
         // Payload goes out only in ESTABLISHED or CLOSE_WAIT; in any other state the loop is
         // skipped and 0 bytes are written.
         boolean connOpen = state == ESTABLISHED || state == CLOSE_WAIT;
         for (; i < toWrite && connOpen; )
         {
            int bytes = (int) Math.min(toWrite - i, mss);

            // Position and limit select exactly this segment's slice, which the checksum and the
            // write both read.
            ByteBufferHelper.position(buffer, dataStart + i);
            ByteBufferHelper.limit(buffer, dataStart + i + bytes);

            packet.setWindow(getUpstreamFree());
            packet.computeChecksumWithData(0, seq, ackNumber, TcpSegment.ACK | TcpSegment.PSH, buffer);

            try
            {
               if (logger.isTraceEnabled())
               {
                  if (useTimestamps)
                     logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}",
                        srcAddress, srcAddress.getPort(), dstAddress, seqOut.get(), ackNumber,
                        TcpSegment.ACK | TcpSegment.PSH, TcpSegment.flagsToString(TcpSegment.ACK | TcpSegment.PSH),
                        remWin, tsPacket.getTsEcr());
                  else
                     logger.trace("Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}",
                        srcAddress, srcAddress.getPort(), dstAddress, seqOut.get(), ackNumber,
                        TcpSegment.ACK | TcpSegment.PSH, TcpSegment.flagsToString(TcpSegment.ACK | TcpSegment.PSH), remWin);

               }


               // lastBytes picks the write overload that takes a byte count.
               if (lastBytes > 0)
                  vpnWriter.write(packet, buffer, lastBytes);
               else
                  vpnWriter.write(packet, buffer);
               i += bytes;
               seq += bytes;
               if (adv)
               {
                  seqOut.set(seq);
               }

               remWin -= bytes;

               if (remWin > oWin)
               {
                  logger.warn("*** wrong calc, Vpn <- id={}, toWrite={}, wrote={}, oWin={}, remWin={}, remData={}", id,
                     bytes, i, oWin, getRemoteWindow(), downstreamBuffer.getRemainingData());
               }
            }
            catch (IOException ex)
            {
               if (ex instanceof VPNIOException)
               {
                  // try closing the tun interface and reestablishing it
                  reestablish((VPNIOException) ex);
               }
               failed = true;
               break;
            }
            catch (RuntimeException e)
            {
               logger.error(String.format(Locale.ENGLISH,
                  "Packet error start:%d, wrote:%d, total:%d, mss:%d ", start, i, toWrite, mss), e);
               failed = true;
               break;
            }
         }
         // Buffer and window are adjusted by what was actually written, so after a failed write
         // the unsent rest stays in the buffer.
         downstreamBuffer.advance(i, false, retransmit);
         remoteWindow -= i;
         if (logger.isDebugEnabled())
            logger.debug("Vpn/{} <- {} id={}, wrote={}, oWin={}, remWin={}, remData={}, seqOut={} {}",
               this.srcAddress, dstAddress, id, i, oWin, remoteWindow, downstreamBuffer.getRemainingData(),
               seqOut.get(),
               (config.getSettings().isVerbose() ? TcpSegment.flagsToString(TcpSegment.ACK | TcpSegment.PSH) : ""));

         // Every requested byte must have gone out unless a write failed or the state stopped
         // sending.
         check(i == toWrite || failed || !connOpen);
         return i;
      }
      catch (RuntimeException ex)
      {
         logger.error("sendPayload error ", ex);
         if (config.getSettings().isEnabled(PrefKey.THROW_RUNTIME_EXCEPTION))
         {
            throw ex;
         }
      }

      return -1;
   }

   /**
    * Writes under writeLock and turns an IOException into an IllegalStateException, which
    * flushAndCount catches and logs.
    */
   public void writeDownstreamLocked(ProxyRequest buf)
   {
      synchronized (writeLock)
      {
         try
         {
            writeDownstream(buf);
         }
         catch (IOException ex)
         {
            throw new IllegalStateException("Unexpected error", ex);
         }
      }
   }

   @Override
   public int getPort2()
   {
      return 6;
   }

   public boolean isAutoCloseAllowed()
   {
      return true;
   }

   public void resetConnection()
   {
      sendRst(true);
   }

   /**
    * Sends RST+PSH and always reports the close to the listener. ok=true wakes the selector under
    * readLock and uses the template packet; ok=false wakes without locking and builds a fresh
    * packet, logging any send error and continuing.
    */
   public void sendRst(boolean ok)
   {
      checkWithMessage(!Thread.holdsLock(readLock),
         "Cannot hold lockRead before locking PacketManager.handlersLock");

      wakeSelectorMaybeSync(ok);

      try
      {
         if (ok)
         {
            synchronized (writeLock)
            {
               sendFlags(TcpSegment.RST | TcpSegment.PSH);
            }
         }
         else
         {
            try
            {
               sendPacket(TcpSegment.RST | TcpSegment.PSH, logger, srcAddress, dstAddress, seqOut.get(), ackNumber,
                  id,
                  remoteWindow, getState(),
                  new TcpPacket(dstAddress.getAddress(), dstAddress.getPort(), srcAddress.getAddress(),
                     srcAddress.getPort()),
                  vpnWriter);
            }
            catch (Exception ex)
            {
               logger.warn("Error sending RST, continuing " + ex.toString());
            }
         }
      }
      finally
      {
         listener.onClosed(this);
      }
   }


   /**
    * Answers the client's SYN with SYN+ACK, echoing the client timestamp when one was sent. seqOut
    * advances past the SYN only if the write succeeds.
    */
   public void sendSyn(InetAddress srcAddr, int srcPort, long senderTstamp)
   {
      synchronized (writeLock)
      {
         TcpPacket packet;
         if (senderTstamp > 0)
            packet = new SynPacket(dstAddress.getAddress(), destPort, srcAddr, srcPort, senderTstamp);
         else
            packet = new SynPacket(dstAddress.getAddress(), destPort, srcAddr, srcPort);

         int window = getUpstreamFree();
         packet.setWindow(window);

         packet.computeChecksum(0, seqOut.get(), ackNumber, TcpSegment.SYN | TcpSegment.ACK);

         if (logger.isTraceEnabled())
            logger.trace("Packet: " + getLocalAddress() + " < " + getRemoteAddress() + " seq="
               + seqOut.get() + ", ack=" + ackNumber + ", flags[" +
               (TcpSegment.SYN | TcpSegment.ACK) + "]=" +
               TcpSegment.flagsToString(TcpSegment.SYN | TcpSegment.ACK));

         try
         {
            vpnWriter.write(packet, null);
            seqOut.getAndIncrement();
         }
         catch (VPNIOException ex)
         {
            // try closing the tun interface and reestablishing it
            reestablish(ex);
         }
         catch (IOException ex)
         {
            logger.error("Error writing packet", ex);
         }


      }
   }

   /**
    * Closes both pipe ends, logging rather than throwing on errors, and forgets the pipe.
    */
   public final void closePipe()
   {
      if (pipe != null)
      {
         logger.trace("Closing pipe={}", pipe);

         closeQuietly(this.pipe.sink());
         closeQuietly(this.pipe.source());

         this.pipe = null;

      }
   }

   /**
    * Accepts an ack only if the bytes still outstanding fit inside the downstream data; otherwise
    * the ClosedChannelException leads to an RST. Example: seqOut=5000 and dataEnd=800 accept ack
    * 4300 (700 outstanding) but reject ack 4000 (1000 outstanding).
    */
   public final void checkAck(long ack) throws ClosedChannelException
   {
      if ((int) (seqOut.get() - ack) <= downstreamBuffer.getDataEnd())
      {
         this.lastAck = ack;
      }
      else
      {
         logger.error("ACK exceeds available data to send: {} ack={}/{} downEnd={}",
            this, ack, lastAck, downstreamBuffer.getDataEnd());
         throw new ClosedChannelException();
      }
   }

   public final void closeQuietly(Closeable channel)
   {
      try
      {
         channel.close();
      }
      catch (IOException ex)
      {
         logger.info("Error closing pipe: {}", ex.getMessage());
      }
   }

   /**
    * Each new destination also re-runs the auth provider lookup.
    */
   public void setDestination(InetAddress host, int port)
   {
      dstAddress = new InetSocketAddress(host, port);
      resolveAuth(dstAddress);
   }

   /**
    * handler1 wins the race between two handlers: it becomes primary, handler2's key is detached
    * and cancelled so the selector stops delivering it, and handler2 is released. The log uses
    * WARNING when the loser's connection type equals the configured one.
    */
   public void switchRequestHandler(StopwatchListener handler1, StopwatchListener handler2)
   {
      logger.log(handler2.getConnectionType() == config.getConnectionType()
            ? Level.WARNING : Level.FINE,
         "DT: id={} {} request connected on {} to {}, closing other requestHandler on {} to {}",
         id,
         handler1 == requestHandler ? "first" : "second",
         handler1.getConnectionType(), handler1.getDestination(), handler2.getConnectionType(),
         handler2.getDestination());

      handler1.setPrimary(true);
      handler2.setPrimary(false);

      SelectionKey key2 = handler2.getKey();
      // detach the other handler's key
      if (key2 != null)
      {
         key2.attach(null);
         key2.cancel();
      }

      handler2.release();

      requestHandler = handler1;
      requestHandler2 = null;
   }

   /**
    * Whatever the base class decides, an ACK is sent so the client sees activity.
    */
   @Override
   public boolean onIdle()
   {
      boolean okToClose = super.onIdle();
      // keep-alive
      sendAck();
      return okToClose;
   }

   /**
    * A stopped handler is demoted and rejected. When the first handler connects, any second one is
    * dropped; when the second connects, the first is dropped and the second takes its place. Any
    * other handler fails the check.
    */
   public boolean connectHandler(StopwatchListener handler)
   {
      if (handler.isStopped())
      {
         handler.setPrimary(false);
         return false;
      }
      StopwatchListener first = requestHandler;
      if (handler == first)
      {
         if (requestHandler2 != null)
         {
            switchRequestHandler(handler, requestHandler2);
         }
      }
      else if (handler == requestHandler2)
      {
         switchRequestHandler(handler, first);
      }
      else
      {
         checkWithArgs(false, "Invalid RH for DT win: {}", handler);
      }

      return true;
   }

   /**
    * Repeating the current state does nothing. The listener is told before the field changes, and
    * the request handler is notified on reaching TIME_WAIT or a CLOSED state with no server key.
    */
   public void setState(TcpState state)
   {
      if (this.state != state)
      {
         listener.onStateChanged(this, state);
         if (logger.isTraceEnabled())
            logger.warn("id={}, state={}", getId(), state);
         this.state = state;
         if (isClosed() || isTimeWait())
         {
            if (requestHandler != null)
            {
               requestHandler.notifyStateChange();
            }
         }
      }
   }

   /**
    * Counts as closed only once the server key has also been released.
    */
   public boolean isClosed()
   {
      return state == CLOSED && serverKey == null;
   }

   public boolean isTimeWait()
   {
      return state == TIME_WAIT;
   }

   public String describeState()
   {
      return "state=" + getState() + ", seq=" + seqOut.get() + ", ack=" + ackNumber
         + ", dst=" + dstAddress;
   }


   // not thread-safe
   public final boolean isBlocked2(InetSocketAddress dest)
   {
      if (blockChecked)
      {
         return false;
      }
      blockChecked = true;
      if (config.getConfig().isAddressBlocked(dest))
      {
         if (dest.getPort() == 853)
         {
            if (!DnsManager.isVirtualAddress(dest.getAddress())
               && config.getSettings().isEnabled(PrefKey.DNS_PAUSE4DOT))
            {
               logger.error("Incompatible DoT, pausing: server={} source=[{}, {}]",
                  dest,
                  getAppName(), getHostname());

               cacheManager.showNotification(UiHelper.NotificationType.CUSTOM_DOT_INCOMPATIBLE,
                  LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCustomDnsIncompatibleTitle.name()),
                  LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifCustomDnsIncompatibleMessage.name()),
                  true, true);

               vpnWriter.pause(false);

               return false;
            }
            else
            {
               logger.warn("Blocking DoT: server={} source=[{}, {}]",
                  dest,
                  getAppName(), getHostname());
            }
         }
         else
         {
            logger.warn("Blocking: {}", dest);
         }
         return true;
      }

      if (MoboConfigInstance.get().getGlobal().getTcpBlockConfig()
         .isBlocked(getAppHost().getPackageName(), dest.getPort()))
      {
         return true;
      }

      return config.getConfig().isInitialized()
         && DnsManager.isVirtualAddress(dest.getAddress());
   }

   /**
    * Checks only the first payload byte against the initial letters of HTTP methods in either
    * case; a true result is a guess, not a parse.
    */
   public final boolean looksLikeHttp(TcpSegment packet)
   {
      byte request = packet.getPacket().getBuffer().get(packet.getPayloadOffset());
      char letter = (char) request;


      return letter == 'C' //connect, CONNECT
         || letter == 'D' //delete
         || letter == 'G' //get
         || letter == 'H' //head
         || letter == 'O' //options
         || letter == 'P' //POST, PUT, PATCH
         || letter == 'T'
         || letter == 't'
         || letter == 'c'
         || letter == 'd'
         || letter == 'g'
         || letter == 'h'
         || letter == 'o'
         || letter == 'p';
   }

   /**
    * True whenever the first payload byte is P or p.
    */
   public final boolean isPostMethod(TcpSegment packet)
   {
      byte request = packet.getPacket().getBuffer().get(packet.getPayloadOffset());
      char letter = (char) request;
      return letter == 'P'
         || letter == 'p';
   }

   public boolean isExpired(long maxIdleTimeMillis, long maxDurationMillis)
   {
      return isExpiredWith(maxIdleTimeMillis, maxDurationMillis, null);
   }

   /**
    * Expired when a connecting time limit is given and the handler is still unconnected past it,
    * when total elapsed time exceeds maxDurationMillis, or when idle past maxIdleTimeMillis after
    * data last flowed downstream.
    */
   public boolean isExpiredWith(long maxIdleTimeMillis, long maxDurationMillis, Long maxConnectingTimeMillis)
   {
      long idle = elapsedMillis();
      if (maxConnectingTimeMillis != null)
      {
         StopwatchListener requestHandler = this.requestHandler;
         if (requestHandler != null)
         {
            if (!requestHandler.isConnected()
               && idle > maxConnectingTimeMillis)
            {
               return true;
            }
         }
      }
      if (idle > maxDurationMillis)
      {
         return true;
      }
      return dataDirection == Direction.DOWNSTREAM && idle > maxIdleTimeMillis;
   }

   /**
    * Caller must hold readLock. Resend is possible only in ESTABLISHED with a buffer end set and
    * some sent bytes not yet acked.
    */
   public boolean canRetransmit()
   {
      check(Thread.holdsLock(readLock));

      return state == ESTABLISHED
         && getSeqOutBufferEnd() > 0
         && getLastAck() < getSeqOut();
   }

   /**
    * Returns true at most once per setting of selectorNeeded.
    */
   public boolean consumeSelectorNeeded()
   {
      if (selectorNeeded)
      {
         selectorNeeded = false;
         logger.debug("Selector needed");
         return true;
      }

      return false;
   }

   /**
    * If no provider is found the previous sslContext is kept.
    */
   public void resolveAuth(InetSocketAddress address)
   {
      if (config.getConfig() != null)
      {
         try
         {
            this.sslContext = config.getConfig().getAuthProvider(address);

            logger.info("Auth: set {} for {}", this.sslContext.getClass().getSimpleName(),
               address);
         }
         catch (NotFoundException ignored)
         {
         }
      }
   }

   public final void transferBuffer(PacketData packetData, int position, int length)
   {
      dataDirection = Direction.UPSTREAM;
      queueBuffer(packetData, position, length);
   }

   /**
    * Uses the monotonic clock in milliseconds, so lastActivityMillis must be kept on the same
    * scale.
    */
   public long elapsedMillis()
   {
      return System.nanoTime() / 1000000 - lastActivityMillis;
   }

   /**
    * The check rejects queued buffers on Apple platforms.
    */
   public void queueBuffer(PacketData packetData, int position, int length)
   {
      checkWithMessage(!Platform.isApple(),
         "Not using queued buffers on Apple, method overridden in MOBPacketFlowHandler");
      upstreamBuffer.enqueue(packetData, position, length);
   }

   @Override
   public InetSocketAddress getLocalAddress()
   {
      return srcAddress;
   }

   @Override
   public InetSocketAddress getRemoteAddress()
   {
      return dstAddress;
   }

   /**
    * Logs and schedules resetConnection after a delay of 10 instead of calling it inline, where
    * readLock, which sendRst refuses, may be held.
    */
   public final void reestablish(VPNIOException ex)
   {
      logger.warn("id={} error during VPN reestablish {}", id, ex.getMessage());
      TaskScheduler.INSTANCE.scheduleDelayed(new Runnable()
      {
         @Override
         public void run()
         {
            resetConnection();
         }
      }, 10L);
   }

   /**
    * Returns the downstream bytes pending before the attempt. It sends them only when the handler
    * has processed its data, no other write is in progress and the state allows sending, then
    * resumes handler writes. A handler reporting hasPendingData afterwards resets the connection.
    */
   @Override
   public int flushAndCount()
   {
      int remaining;
      synchronized (writeLock)
      {
         remaining = downstreamBuffer.getRemainingData();
         if (remaining > 0)
         {
            dataDirection = Direction.DOWNSTREAM;
            if (requestHandler != null && !requestHandler.isProcessed())
            {
               logger.warn("id={}, Waiting for RequestHandler to process bufferDownstream", id);

               return 0;
            }

            if (writing)
            {
               logger.warn("id={} Another thread writing", id);
            }
            else if (!isSendBlocked(getState()))
            {

               try
               {
                  writing = true;
                  writeDownstreamLocked(downstreamBuffer);
                  if (requestHandler != null)
                  {
                     try
                     {
                        requestHandler.resumeWrites();
                     }
                     catch (ClosedChannelException ex)
                     {
                        logger.error("Error updating ops", ex);
                     }
                  }
               }
               catch (Exception ex)
               {
                  logger.error("Error sending payload", ex);
               }
               finally
               {
                  writing = false;
               }
            }
            else
            {
               logger.warn("Buffer out but not established/closewait: len={} state={}",
                  remaining, getState());
            }

         }
      }
      if (requestHandler != null && requestHandler.hasPendingData())
      {
         resetState();
      }

      return remaining;
   }

   public long getLastAck()
   {
      return lastAck;
   }

   public long getSeqOut()
   {
      return seqOut.get();
   }

   /**
    * Closes the pipe and base resources under readLock, then sends FIN from ESTABLISHED; in any
    * other state it marks the response blocked, and the ESTABLISHED ACK path sends FIN when it
    * sees that.
    */
   @Override
   public final void close()
   {
      synchronized (readLock)
      {
         closePipe();
         super.close();
      }
      if (getState() == ESTABLISHED)
      {
         sendFinAndSetState(FIN_WAIT_1);
      }
      else
      {
         responseBlocked = true;
      }
   }

   @Override
   public boolean isResponseBlocked()
   {
      return responseBlocked;
   }

   public long getSeqOutBufferEnd()
   {
      return seqOutBufferEnd;
   }

   /**
    * Returns lastAckTime, a wall-clock value compared with System.currentTimeMillis in
    * checkRetransmit.
    */
   public long getLastActivity()
   {
      return lastAckTime;
   }

   @Override
   public void onFlush()
   {
      flushAndCount();
   }

   public void wakeSelector()
   {
      wakeSelectorMaybeSync(true);
   }

   /**
    * ok=true wakes under readLock; ok=false wakes without locking and only logs errors, which
    * suits sendRst's no-readLock rule.
    */
   public void wakeSelectorMaybeSync(boolean ok)
   {
      if (ok)
      {
         synchronized (readLock)
         {
            doWakeSelector();
         }
      }
      else
      {
         try
         {
            doWakeSelector();
         }
         catch (Exception e)
         {
            logger.warn("Error waking selector", e);
         }
      }
   }

   public Direction getDataDirection()
   {
      return dataDirection;
   }

   @Override
   public Object getLock()
   {
      return readLock;
   }

   /**
    * No client key means nothing to wake.
    */
   public final void doWakeSelector()
   {
      SelectionKey ourKey = this.clientKey;
      if (ourKey != null)
      {
         ourKey.selector().wakeup();
      }
   }


   public int getIpVersion()
   {
      return ipVersion;
   }

   @Override
   public void recycleNow()
   {
      recycle(true);
   }

   /**
    * Switches to passthrough for a just-established connection: creates a handler for the
    * destination, names it by the request host or else the IP literal, attaches both buffers and
    * ACKs the client segment.
    */
   public final void startPassthru(TcpSegment packet)
   {
      passthru = true;
      String overrideHostname = getRequestHost();
      requestHandler = handlerFactory.create(getRemoteAddress(), overrideHostname, null,
         getAppId(), getForwardMode());

      requestHandler.setHostname(overrideHostname == null
         ? dstAddress.getAddress().getHostAddress() : overrideHostname);

      logger.debug("id={}, handlePassthruInit - Client opening non-http session. dst={}",
         id, dstAddress);

      if (getAppId() == -2)
      {
         config.stop().refresh();
      }

      requestHandler.attachDownstream(id, this, downstreamBuffer, upstreamBuffer,
         null, getRemoteAddress(), null, sslContext, true, false, false,
         false, tunnelInfo, false);

      selectorNeeded = requestHandler.needsSelector();

      sendAckFor(packet);
   }

   /**
    * Seeds the receive side from the client SYN: sequence 1000 gives clientIsn=1000 and
    * ackNumber=1001. A missing MSS falls back to 536, and timestamps are used only if the client
    * sent one.
    */
   public final void initFromSyn(TcpSegment syn, IPPacket packet)
   {
      clientIsn = lastSeqIn = syn.getSeqNumber();
      ackNumber = clientIsn + 1;
      mss = syn.getMss();

      if (mss <= 0)
      {
         logger.debug("Mss < 0, using default, mss:" + mss);
         mss = 536;
      }

      useTimestamps = syn.getSenderTimestamp() > 0;

      sendSyn(packet.getSource(), syn.getSrcPort(), syn.getSenderTimestamp());
   }

   /**
    * TIME_WAIT ends 5000 ms after the last client segment.
    */
   public boolean isTimedOutInTimeWait()
   {
      return isTimeWait() && (System.currentTimeMillis() - lastReceived) > 5000;
   }

   /**
    * Prepares a reused instance for a new address tuple: clears the session, zeroes sequence and
    * window state, returns to LISTEN (which notifies the listener), and rebuilds templates and
    * addresses; the IP version follows the source address type.
    */
   public void reinitialize(InetAddress src, int sourcePort, InetAddress dst, int destPort)
   {
      clearSession();

      ipVersion = src instanceof Inet6Address ? 6 : 4;

      ackNumber = 0;
      seqOut.set(0);

      lastSeqIn = 0;
      lastAck = 0;
      reackCount = 0;

      clientWindow = 0;
      remoteWindow = 0;

      setState(LISTEN);

      plainPacket = new TcpPacket(dst, destPort, src, sourcePort);
      tsPacket = new TcpTimestampPacket(dst, destPort, src, sourcePort);
      srcAddress = new InetSocketAddress(src, sourcePort);
      setDestination(dst, destPort);

      blockChecked = false;
      this.destPort = destPort;
      passthru = false;
      httpLogged = false;
      seqOutBufferEnd = 0;
   }

   /**
    * Runs the state machine under readLock; a ClosedChannelException becomes an RST after the lock
    * is released, and true tells the caller the connection is done.
    */
   public final boolean handlePacket(TcpSegment packet, IPPacket lowerPacket)
   {
      try
      {
         synchronized (readLock)
         {
            processPacket(packet, lowerPacket);
            return false;
         }
      }
      catch (ClosedChannelException ex)
      {
         logger.warn("id={} RST {}", id, packet.describe(logger, 0L));
         resetConnection();
         return true;
      }
   }

   /**
    * Classifies the client segment by sequence number against ackNumber, updates the window, then
    * acts by state; a ClosedChannelException asks handlePacket to reset.
    */
   public void processPacket(TcpSegment packet, IPPacket lowerPacket) throws ClosedChannelException
   {
      touch();
      if (logger.isTraceEnabled())
         logger.trace("Packet: " + getLocalAddress() + " -> "
            + getRemoteAddress() + " " + describePacket(packet));

      // Recorded before the null check, so even a null segment refreshes the TIME_WAIT timer.
      this.lastReceived = System.currentTimeMillis();

      if (packet == null)
      {
         return;
      }
      long seqIn = packet.getSeqNumber();
      long ack = packet.getAckNumber();

      // Client RST drops both buffers and moves straight to TIME_WAIT without replying.
      if (packet.hasFlag(TcpSegment.RST))
      {
         logger.info("Client reset: id={} state={} {}", this.id, state, logger.isDebugEnabled() ? "packet: " + describePacket(packet) : "");

         resetState();
         if (upstreamBuffer != null)
         {
            upstreamBuffer.reset();
         }
         if (downstreamBuffer != null)
         {
            downstreamBuffer.reset();
         }
         setState(TIME_WAIT);

         return;
      }

      // Echo the client timestamp so our segments carry it back as TSecr.
      long senderTstamp = packet.getSenderTimestamp();
      if (senderTstamp > 0)
      {
         tsPacket.setTsEcr(senderTstamp);
         tsPacket.setTsVal(System.currentTimeMillis());
      }

      // Segments below ackNumber are old. With ackNumber=5000: seqIn equal to lastSeqIn is a
      // duplicate used only as a window update; 4999 gets an ACK; anything within 65535 below is
      // ignored; further back resets the connection.
      if (seqIn < ackNumber)
      {
         if (seqIn == lastSeqIn)
         {
            int remaining = downstreamBuffer.getRemainingData();
            clientWindow = packet.getWindow();
            if (logger.isTraceEnabled())
               logger.trace("id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}", id,
                  clientWindow, windowScale, ack, seqIn, ackNumber, seqOut.get());
            // Example: ack=3000, clientWindow=100, windowScale=2 and seqOut=3200 give
            // 3000+400-3200=200 bytes of window.
            remoteWindow = Math.max(0, (int) (ack + (clientWindow << windowScale) - seqOut.get()));
            if (remaining > 0 && remoteWindow > 0)
            {
               flushAndCount();
            }
            // duplicate packet, ignore it
            return;
         }
         else if (seqIn == ackNumber - 1)
         {
            sendAckFor(packet);
            return;
         }
         else if (ackNumber - seqIn < 65536)
         {
            logger.warn(
               "Ignoring unexpected packet. id=" + this.id + ", diff=" + (ackNumber - seqIn)
                  + ", client: " + describeState()
                  + (logger.isInfoEnabled() ? ", packet: " + describePacket(packet) : ""));
            return;
         }
         else
         {
            logger.warn(
               "Unexpected packet. client: " + describeState()
                  + (logger.isInfoEnabled() ? ", packet: " + describePacket(packet) : ""));

            throw new ClosedChannelException();
         }
      }

      // An in-order segment refreshes the window and flushes pending data if the window reopened.
      if (seqIn == ackNumber)
      {
         int remaining = downstreamBuffer.getRemainingData();
         clientWindow = packet.getWindow();
         if (logger.isTraceEnabled())
            logger.trace("id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}", id,
               clientWindow, windowScale, ack, seqIn, ackNumber, seqOut.get());
         remoteWindow = Math.max(0, (int) ((clientWindow << windowScale) + ack - seqOut.get()));
         if (remaining > 0 && remoteWindow > 0)
         {
            flushAndCount();
         }
      }
      else
      {
         // Segments ahead of ackNumber are only logged; LISTEN is excluded because its SYN
         // sequence is not yet known.
         if (getState() != LISTEN)
         {
            logger.warn("Unexpected forward packet. client: " + describeState()
               + (logger.isInfoEnabled() ? ", packet: " + describePacket(packet) : ""));
         }
      }
      switch (getState())
      {
         // Only a SYN may open the connection; anything else records its sequence and resets.
         case LISTEN:
            long packetSeqNumber = seqIn;
            if (!packet.hasFlag(TcpSegment.SYN))
            {
               logger.info("Unexpected packet while in LISTEN. dst=" + dstAddress + ", packet: "
                  + describePacket(packet));
               ackNumber = packetSeqNumber + packet.getPayloadLength();
               lastSeqIn = packetSeqNumber;
               throw new ClosedChannelException();
            }
            initFromSyn(packet, lowerPacket);
            setState(SYN_RECEIVED);
            clientWindow = packet.getWindow();

            remoteWindow = clientWindow << windowScale;
            break;
         // The handshake ACK establishes the connection; ports other than 80 and 443, or
         // passthrough-only debug mode, go straight to passthrough.
         case SYN_RECEIVED:
            if (packet.hasFlag(TcpSegment.ACK))
            {
               setState(ESTABLISHED);

               clientWindow = packet.getWindow();
               remoteWindow = clientWindow << windowScale;

               if (this.destPort != 80 && this.destPort != 443 ||
                  RequestManager.debugMode == CacheMode2.PASSTHROUGH_ONLY)
               {
                  startPassthru(packet);
               }

               if (logger.isDebugEnabled())
                  logger.debug("Connection established id={}, destPort={}", this.id, this.destPort);
            }
            else
            {
               logger.info("Unexpected packet while in SYN_RECEIVED. id={}, dst={}, packet={}",
                  id, dstAddress, describePacket(packet));
            }
            break;
         // Payload is taken only while upstreamBuffer has free space and the segment carries data;
         // otherwise ackNumber stays put and the client has to resend.
         case ESTABLISHED:

            int offset = packet.getPayloadOffset();
            int len = packet.getPayloadLength();
            if (upstreamBuffer.getFreeSpace() > 0)
            {
               if (len > 0)
               {
                  // Acknowledges the whole payload: seqIn=7000 with len=500 makes ackNumber 7500.
                  ackNumber = seqIn + len;
                  lastSeqIn = seqIn;
                  clientWindow = packet.getWindow();
                  if (logger.isTraceEnabled())
                     logger.trace("id={}, clientWin={}, scale={}, ack={}, lastSeq={} seqIn={} seqOut={}", id,
                        clientWindow, windowScale, ack, lastSeqIn, ackNumber, seqOut.get());
                  remoteWindow = Math.max(0, (int) ((clientWindow << windowScale) + ack - seqOut.get()));

                  if (logger.isTraceEnabled())
                  {
                     logger.trace(
                        "Transferring buffer " + packet.getPacket().getId() + " to handler" + id);
                  }

                  transferBuffer(packet.getPacket(), offset, len);

                  if (logger.isDebugEnabled())
                     logger.debug("Vpn -> id={}, read={}, free={}, seq={} ({}), bufferId={}",
                        id, len, upstreamBuffer.getFreeSpace(), seqIn, seqIn - clientIsn,
                        packet.getPacket().getId());

                  try
                  {
                     String hostname = null;
                     // sslFlag is null until the first payload decides whether this is a TLS
                     // handshake, and stays true until the first application-data record turns it
                     // false.
                     if (sslFlag == null)
                     {
                        startedWithTls = sslFlag = TlsSniParser.isHandshake(packet);
                        logger.debug("Vpn -> TlsHandshakeStart id={} isTlsHandshake={}",
                           id, sslFlag);
                     }
                     else if (sslFlag && !(sslFlag = !TlsSniParser.isApplicationData(packet)))
                     {
                        logger.debug("Handshake done (can throttle) id={}", id);
                     }

                     if (getAppId() == -2)
                     {
                        config.stop().refresh();
                     }

                     // A blocked destination is thrown as PortUnreachableException, logged briefly
                     // below, and turned into a reset.
                     if (isBlocked2(dstAddress))
                     {
                        throw new PortUnreachableException("Blocking: app=" + getAppHost()
                           + " dest=" + dstAddress);
                     }

                     boolean isPost = isPostMethod(packet);
                     // While in the TLS handshake, a parsed SNI renames the destination without
                     // changing its IP bytes, so later lookups and logs see the hostname.
                     if (sslFlag)
                     {
                        sniBuilder.setLength(0);
                        int bytesRead = 0;
                        try
                        {
                           byte[] payload = packet.getPacket().getBuffer().array();
                           bytesRead = TlsSniParser.parseTlsRecord(payload, offset, len,
                              sniBuilder);
                        }
                        catch (RuntimeException ignore)
                        {
                        }

                        if (logger.isInfoEnabled())
                           logger.info("SNI: {} id={} result={} RH.hostname={}", sniBuilder, id,
                              bytesRead,
                              getRequestHost());

                        // result = read if successful
                        if (bytesRead > 0)
                        {
                           hostname = sniBuilder.toString();

                           // keep the IP and attach the SNI hostname to it
                           setDestination(InetAddress.getByAddress(hostname, dstAddress.getAddress().getAddress()),
                              dstAddress.getPort());

                        }
                        else if (logger.isTraceEnabled())
                        {

                           logger.trace("Can't parse TLS for SNI: " + offset + ", " + len);
                           logger.trace(TlsSniParser.hexDump(packet.getPacket().getBuffer().array(), offset, len));
                        }
                     }

                     final StopwatchListener handler = requestHandler;
                     // Passthrough is either already chosen for this connection or reported by the
                     // current handler.
                     boolean passthru = this.passthru || (handler != null && handler.isPassthru());
                     if (!passthru)
                     {
                        // Without an HTTP parser, TLS, payload that does not look like HTTP, or a
                        // P-method switch to passthrough: a handler is created, block status
                        // checked, throttling evaluated, buffers attached and data flushed.
                        if ((httpParser == null && (this.sslFlag || !looksLikeHttp(packet) || isPost)))
                        {
                           this.passthru = true;
                           this.requestHandler = handlerFactory.create(getRemoteAddress(), getRequestHost(),
                              null, getAppId(), getForwardMode()
                           );

                           logger.debug("id={}, processSynced - Client opening non-http session. dst={}",
                              id, dstAddress);

                           boolean isBlocked = DnsBlockNotifier.checkPacketBlocked(hostname,
                              getRemoteAddress(), packet.getPacket().getBuffer(), offset,
                              config.stop().getDomainKey(getAppHost()),
                              getAppHost().getPackageName(), sslFlag, config.getSettings(),
                              cacheManager, config.getConnectionType(), tlsContext);

                           throttler.evaluateThrottle(getAppId(), hostname, true);

                           applyHost(hostname, null);

                           requestHandler.attachDownstream(id, this, downstreamBuffer, upstreamBuffer,
                              null, getRemoteAddress(), null, sslContext, true, false,
                              throttler.activeCount() > 0, isPost, tunnelInfo, false
                           );

                           requestHandler.setHostname(hostname == null
                              ? dstAddress.getAddress().getHostAddress() : hostname);
                           requestHandler.setSecure(isBlocked);
                           selectorNeeded = requestHandler.needsSelector();
                           requestHandler.attachDownstream(downstreamBuffer);
                           flushAndCount();
                        }
                        else
                        {
                           // Otherwise the HTTP parser handles the request, and the first
                           // successful parse is logged once.
                           if (parseRequest())
                           {
                              selectorNeeded = requestHandler.needsSelector();

                              if (!httpLogged)
                              {
                                 httpLogged = true;
                                 logger.debug("id={}, Client opening http session. dst={}", id,
                                    host + "/"
                                       + dstAddress.getAddress()
                                       .getHostAddress() + ":"
                                       + dstAddress.getPort());
                              }
                           }
                        }
                     }
                     else
                     {
                        // On an existing passthrough the handler must exist; new data only
                        // refreshes its hostname and resumes writes.
                        if (requestHandler == null)
                        {
                           logger.warn("Request handler null");
                           upstreamBuffer.clear();

                           throw new ClosedChannelException();
                        }
                        if (hostname != null)
                        {
                           requestHandler.setHostname(hostname);
                        }
                        requestHandler.resumeWrites();
                     }


                     // With checks enabled, two handlers may coexist only while the first is not
                     // yet connected.
                     if (Preconditions2.isChecksEnabled())
                     {
                        boolean validState = (requestHandler == null && requestHandler2 == null) ||
                           (requestHandler != null && requestHandler2 == null) ||
                           (requestHandler != null &&
                              requestHandler2 != null && !requestHandler.isConnected());

                        // invalid state scenario: rh connected but not rh2
                        Object[] args = new Object[]{requestHandler,
                           requestHandler != null && requestHandler.isConnected(), requestHandler2};
                        checkWithArgs(validState,
                           "Unexpected state: rh={} rh.isConnected={} rh2={}", args);
                     }
                  }
                  catch (RuntimeException | IOException | ParseException ex)
                  {
                     if (ex instanceof PortUnreachableException)
                     {
                        logger.warn(ex.getMessage());
                     }
                     else
                     {
                        logger.warn("TCPHandler.processSycned", ex);
                     }
                     throw new ClosedChannelException();
                  }
               }
            }
            // Flushes pending downstream data whether or not payload was taken.
            flushAndCount();

            // Every ACK refreshes the retransmit timer before the ack value is examined.
            if (packet.hasFlag(TcpSegment.ACK))
            {
               lastAckTime = System.currentTimeMillis();

               if (logger.isDebugEnabled())
                  logger.debug("id={} ACK: {} seqOutBufferEnd={} caught up? {}", id, ack,
                     seqOutBufferEnd,
                     ack >= seqOutBufferEnd);

               // All sent data is acked, so duplicate-ack counting starts over.
               if (ack == seqOut.get())
               {
                  reackCount = 0;

                  // When the ack reaches the buffer end the buffer is emptied and handed back to
                  // the handler so it can supply more data, which is flushed right away.
                  if (seqOutBufferEnd > 0 && ack >= seqOutBufferEnd)
                  {
                     seqOutBufferEnd = 0;
                     retransmitCount = 0;
                     downstreamBuffer.clear();
                     if (requestHandler != null)
                     {
                        requestHandler.attachDownstream(downstreamBuffer);
                        flushAndCount();
                     }
                  }

                  // Client FIN with everything acked: take the FIN as one sequence number, answer
                  // FIN+ACK and go straight to TIME_WAIT.
                  if (packet.hasFlag(TcpSegment.FIN))
                  {
                     if (logger.isInfoEnabled())
                        logger.info("Vpn -> id=" + id + ", read=EOF, remIn="
                           + upstreamBuffer.getRemainingData() + ", remOut="
                           + downstreamBuffer.getRemainingData()
                           + ", win="
                           + remoteWindow + ", state=" + getState());

                     if (packet.getPayloadLength() > 0)
                     {
                        logger.warn("Unexpected FIN with payload");
                     }

                     ackNumber = seqIn + 1;
                     lastSeqIn = seqIn;
                     sendFinFor(packet, TIME_WAIT);
                     break;
                  }
                  else
                  {
                     // A blocked response finishes our side with FIN once the client has acked
                     // everything.
                     if (isResponseBlocked())
                     {
                        if (logger.isDebugEnabled())
                           logger.debug("Done with request, closing");
                        sendFinFor(packet, FIN_WAIT_1);
                     }
                     try
                     {
                        updateInterestOps();

                        if (requestHandler != null)
                        {
                           requestHandler.resumeWrites();
                        }
                     }
                     catch (RuntimeException | ClosedChannelException e)
                     {
                        logger.warn("While updating ops", e);
                     }
                  }
               }
               else if (ack == lastAck && packet.getPayloadLength() == 0
                  && downstreamBuffer.getDataEnd() > 0
                  && !packet.hasFlag(TcpSegment.FIN)
               )
               {
                  if (reackCount > 50)
                  {
                     logger.warn("Too many reacks, resetting");
                     reackCount = 0;
                     throw new ClosedChannelException();
                  }
                  else if (reackCount > 1)
                  {

                     int resendLen = (int) (seqOut.get() - ack);
                     int start = downstreamBuffer.getDataEnd() - resendLen;
                     try
                     {
                        downstreamBuffer.rewind(start);

                        if (logger.isDebugEnabled())
                        {
                           logger.debug("Client reack! Resending data, ack=" + ack
                              + " lastAck="
                              + lastAck + " win=" + remoteWindow
                              + " bufferDownstream.getRemainingData="
                              + downstreamBuffer
                              .getRemainingData()
                              + " seqOut=" + seqOut
                              .get() + " len="
                              + resendLen
                              + " start=" + start
                           );
                        }
                        sendPayload(ack, start, resendLen, false, false);
                        downstreamBuffer.commitResend();
                     }
                     catch (NotFoundException ex)
                     {
                        logger.error("Reack failed {}: lastAck={} win={} bufferRemaining={} seqOut={} len={} start={}",
                           ex.getMessage(), lastAck, remoteWindow, downstreamBuffer.getRemainingData(),
                           seqOut.get(), resendLen, start);

                        reackCount = 0;
                        throw new ClosedChannelException();
                     }

                  }
                  reackCount++;


               }
               // Every ACK in this state must pass the outstanding-data check, which may throw and
               // reset.
               checkAck(ack);
            }
            break;
         case CLOSE_WAIT:
            checkAck(ack);
            break;

         // Our FIN is acked once ack equals seqOut, which ends the connection.
         case LAST_ACK:
            checkAck(ack);
            if (ack == seqOut.get() && packet.hasFlag(TcpSegment.ACK))
            {
               setState(CLOSED);
            }
            break;
         // The ack of our FIN moves to FIN_WAIT_2; a FIN in the same segment is acked at once and
         // goes to TIME_WAIT with both buffers cleared.
         case FIN_WAIT_1:
            if (ack == seqOut.get() && packet.hasFlag(TcpSegment.ACK))
            {
               setState(FIN_WAIT_2);
               if (packet.hasFlag(TcpSegment.FIN))
               {
                  if (logger.isInfoEnabled())
                     logger.info(
                        "Vpn -> id=" + id + ", read=EOF, remIn=" + upstreamBuffer
                           .getRemainingData()
                           + ", remOut=" + downstreamBuffer.getRemainingData() + ", win=" + remoteWindow + ", state=" + getState());
                  ackNumber = seqIn + 1;
                  lastSeqIn = seqIn;
                  sendAckFor(packet);
                  setState(TIME_WAIT);
                  upstreamBuffer.clear();
                  downstreamBuffer.clear();
               }
            }
            break;
         case FIN_WAIT_2:
            if (ack == seqOut.get() && packet.hasFlag(TcpSegment.FIN))
            {
               if (logger.isInfoEnabled())
                  logger.info(
                     "Vpn -> id=" + id + ", read=EOF, remIn=" + upstreamBuffer
                        .getRemainingData()
                        + ", remOut=" + downstreamBuffer.getRemainingData() + ", win=" + remoteWindow + ", state=" + getState());
               ackNumber = seqIn + 1;
               lastSeqIn = seqIn;
               sendAckFor(packet);
               setState(TIME_WAIT);
               upstreamBuffer.clear();
               downstreamBuffer.clear();
            }
            break;
         // After close only a FIN gets an answer, so the client can finish its side.
         case CLOSED:
            if (packet.getPayloadLength() > 0)
            {
               logger.warn("Got packet after close");
            }
            if (packet.hasFlag(TcpSegment.FIN))
            {
               if (logger.isDebugEnabled())
                  logger.debug(
                     "Vpn -> id=" + id + ", read=EOF, remIn=" + upstreamBuffer
                        .getRemainingData()
                        + ", remOut=" + downstreamBuffer.getRemainingData() + ", win=" + remoteWindow + ", state=" + getState());
               ackNumber = seqIn + 1;
               lastSeqIn = seqIn;
               sendAckFor(packet);
            }
            break;
         case CLOSING:
            if (packet.hasFlag(TcpSegment.ACK))
            {
               setState(TIME_WAIT);
            }
            break;
         // TIME_WAIT drops all traffic; isTimedOutInTimeWait decides when it ends.
         case TIME_WAIT:
            logger.debug("id={}, dropping packet {}", id, packet.describe(logger, 0L));
            break;
      }
   }

   /**
    * Routes a ready key to the first handler, the second handler or the pipe, otherwise flushes
    * and cancels an orphan key once nothing is pending. Returns true when the connection needs no
    * further dispatch. Handler exceptions reset the connection only in ESTABLISHED.
    */
   public boolean processKey(SelectionKey key) throws ClosedChannelException
   {
      touch();
      boolean done;
      if (isSendBlocked(getState()))
      {
         done = true;
      }
      else if (cancelled)
      {
         logger.warn("Cancelled request");
         done = true;
      }
      else
      {
         done = false;
         if (key.isValid())
         {
            try
            {
               if (requestHandler != null && requestHandler.isKeyOwned(key))
               {
                  if (logger.isDebugEnabled())
                  {
                     try
                     {
                        logger.debug("Key ops: " + key.readyOps());
                     }
                     catch (Exception ex)
                     {
                        logger.debug("Error from key.readyOps", ex);
                     }
                  }


                  // A handler that lost or stopped makes this call return false right away.
                  if (!connectHandler(this.requestHandler))
                  {
                     return false;
                  }

                  handleHandlerKey(key);
               }
               else if (requestHandler2 != null && requestHandler2.isKeyOwned(key))
               {
                  if (!connectHandler(requestHandler2))
                  {
                     return false;
                  }

                  handleHandlerKey(key);
               }
               else if (key == this.clientKey && this.pipe != null)
               {
                  flushAndCount();
               }
               else
               {
                  if (!isAutoCloseAllowed())
                  {
                     logger.debug("Skipping auto-close (requestHandler={}, key={})",
                        requestHandler, key);
                  }
                  else
                  {
                     int remaining = flushAndCount();
                     if (logger.isTraceEnabled())
                     {
                        logger.trace("requestHandler==null, remaining=" + remaining);
                     }
                     if (remaining == 0)
                     {
                        logger.warn("Key without handler! key={}", key);
                        key.attach(null);
                        key.cancel();
                        responseBlocked = true;
                     }
                  }
               }
            }
            catch (Exception ex)
            {
               logger.error("RequestHandler threw", ex);
               if (getState() == ESTABLISHED)
               {
                  logger.error("Resetting");
                  throw new ClosedChannelException();
               }
            }

            flushAndCount();
            updateInterestOps();
         }
      }

      // A key attached to something this connection does not own is reported as done so the caller
      // drops it.
      if (clientKey != key && key.attachment() != null &&
         (requestHandler == null || !requestHandler.isKeyOwned(key)))
      {
         logger.warn("Unknown key, ourKey={}, key={}, requestHandler={}, key.attachment={}",
            clientKey, key, requestHandler, key.attachment());
         return true;
      }
      return done;
   }

   /**
    * Resets state, holding readLock when lock is true, and logs errors instead of throwing them.
    */
   public void recycle(boolean lock)
   {
      try
      {
         logger.debug("id={} recycle", id);
         closeWithLock(lock);
      }
      catch (Exception ev)
      {
         logger.error("Error recycling: " + id, ev);
      }
   }

}
