/*
 * Relays ICMP echo traffic captured from the tunnel through a native socket and writes replies
 * back to the tunnel. handleRequest records the last request and sends its ICMP part out through
 * SocketApi. A reader thread started by start() loops on receiveEcho and passes each reply to
 * handleEchoReply, which rebuilds the reply from that recorded request. Both handlers are
 * synchronized on the instance because they share lastPacket. stop() marks the socket closed and
 * closes it on the TaskScheduler, so the next start() opens and protects a fresh descriptor before
 * launching a new thread.
 */
package app.dns;

import com.velledex.net.packets.IPPacket;
import com.velledex.net.packets.IcmpPacket;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.utilities.logging.MoboLogger;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.bandwidth.SocketManager;
import app.core.Preconditions2;
import app.core.TaskScheduler;
import app.problemreport.SocketApi;

import org.slf4j.Logger;

public class IcmpHandler implements ProxyWorker, Runnable
{
    private static final Logger logger = MoboLogger.INSTANCE.getLogger(IcmpHandler.class.getSimpleName());

    private final InetAddress remoteAddress;
    private final InetAddress localAddress;
    private final SocketApi socketApi;
    private final boolean ipv6;
    /**
     * Replaced by start() after a stop closed the previous descriptor. run() copies it once, so
     * each reader thread keeps reading the descriptor it started with.
     */
    private int fileDescriptor;
    private final PacketWriter responseWriter;
    private final SocketManager socketManager;

    /**
     * Cleared by stop() and read by the reader thread without locking, hence volatile.
     */
    private volatile boolean running = false;
    /**
     * Set by stop() so that the next start() knows the current descriptor was closed and must be
     * recreated.
     */
    private boolean socketClosed = false;
    /**
     * Clone of the most recent request, written by handleRequest and read by handleEchoReply under
     * the same lock.
     */
    private IPPacket lastPacket;
    /**
     * The reader thread currently allowed to run; run() exits once this field no longer names its
     * own thread.
     */
    private volatile Thread thread;

    public IcmpHandler(
            InetAddress remoteAddress,
            InetAddress localAddress,
            SocketApi socketApi,
            PacketWriter responseWriter,
            SocketManager socketManager)
            throws RequestFailedException
    {
        // Both addresses must be of the same concrete class, both IPv4 or both IPv6, because one
        // socket family and one set of ICMP type values serve the pair.
        Preconditions2.check(remoteAddress.getClass().isInstance(localAddress));
        this.remoteAddress = remoteAddress;
        this.localAddress = localAddress;
        this.ipv6 = remoteAddress instanceof Inet6Address;

        this.socketApi = socketApi;
        this.responseWriter = responseWriter;
        this.socketManager = socketManager;

        int fd = socketApi.createSocket(ipv6);
        // A descriptor of zero or below is treated as an error code and aborts construction.
        if (fd <= 0) {
            throw new RequestFailedException("Unable to create socket: err=" + fd);
        }

        this.fileDescriptor = fd;

        socketManager.protectSocket(this.fileDescriptor);
    }

    private synchronized void handleEchoReply(
            String server,
            byte[] responseData) throws IOException
    {
        final byte type = responseData[0];
        final IcmpPacket.IcmpMessage echoReply = IcmpPacket.IcmpMessage.TYPE_ECHOREPLY;

        // An echo reply is replaced by the ICMP bytes of the last request with only the type byte
        // changed, so the client gets back its own identifier, sequence number and data. Other
        // message types are forwarded as received.
        if (type == echoReply.valueFor(ipv6)) {
            // rebuild the reply from the payload of the last request
            byte[] mergedBytes = Arrays.copyOfRange(
                    lastPacket.getBuffer().array(),
                    lastPacket.getHeaderLen(),
                    lastPacket.getHeaderLen() + lastPacket.getPayloadLen());

            // now fix the ping value to indicate the message type the client is expecting
            mergedBytes[0] = echoReply.valueFor(ipv6);
            responseData = mergedBytes;
        }

        // The first 8 bytes, the ICMP header, go into the packet object and the bytes after them
        // are written as payload. For a 64-byte reply that is an 8-byte header and a 56-byte
        // payload.
        final IcmpPacket icmpReply = new IcmpPacket(localAddress, remoteAddress, 8);
        icmpReply.fromBytes(0, responseData);
        responseWriter.write(icmpReply, ByteBuffer.wrap(responseData, 8, responseData.length - 8));

        if (logger.isDebugEnabled()) {
            // Bytes 4 to 7 of an echo message are the identifier and sequence number. The next
            // eight bytes are logged only when the message has at least 16 bytes.
            String data1 = String.format("%2x%2x %2x%2x",
                    responseData[4], responseData[5],
                    responseData[6], responseData[7]);
            String data2 = responseData.length > 15
                    ? String.format("%2x%2x%2x%2x %2x%2x%2x%2x",
                    responseData[8], responseData[9], responseData[10], responseData[11],
                    responseData[12], responseData[13], responseData[14], responseData[15])
                    : null;

            logger.debug("ICMP echo reply: dest={} len={} type={} code={} data1={} data2={}",
                    icmpReply.getDest(),
                    responseData.length,
                    icmpReply.getType() & 0xff,
                    icmpReply.getCode() & 0xff,
                    data1,
                    data2);
        }
    }

    @Override
    public synchronized void handleRequest(
            InetSocketAddress from,
            InetSocketAddress to,
            IPPacket request)
    {
        // note: from and to are unused
        Preconditions2.check(from == null && to == null && (request.getVersion() == 6) == this.ipv6);

        // Anything shorter than the 8-byte ICMP header is dropped before it can replace lastPacket
        // or reach the socket.
        if (request.getPayloadLen() < 8) {
            logger.error("Invalid ICMP packet, dropping: len={}", request.getPayloadLen());
            return;
        }

        lastPacket = IPPacket.clone(request); // so handleEchoReply() can merge data

        if (logger.isDebugEnabled()) {
            logger.debug("ICMP request: dest={} len={}/{} type={} code={} data: {}",
                    request.getDestination(),
                    request.getHeaderLen(),
                    request.getPayloadLen(),
                    IcmpPacket.typeOf(request) & 0xff,
                    IcmpPacket.codeOf(request) & 0xff,
                    String.format("%2x%2x %2x%2x",
                            request.getBuffer().get(request.getHeaderLen() + 4),
                            request.getBuffer().get(request.getHeaderLen() + 5),
                            request.getBuffer().get(request.getHeaderLen() + 6),
                            request.getBuffer().get(request.getHeaderLen() + 7)));
        }

        // Only the ICMP part is sent: the slice of the buffer that starts after the IP header and
        // spans the payload length.
        int sent = socketApi.sendEcho(fileDescriptor,
                ipv6,
                request.getDestination().getHostAddress(),
                request.getBuffer().array(),
                request.getHeaderLen(),
                request.getPayloadLen());

        // A short count or a negative error code is logged together with the echo identifier and
        // sequence, and the request is not retried.
        if (sent != request.getPayloadLen()) {
            logger.warn("ICMP{} failed: err={} len={} type={} code={} id={} seq={} dest={}",
                    (ipv6 ? "6" : "4"),
                    sent,
                    request.getPayloadLen(),
                    IcmpPacket.typeOf(request) & 0xff,
                    IcmpPacket.codeOf(request) & 0xff,
                    IcmpPacket.identifierOf(request),
                    IcmpPacket.sequenceOf(request),
                    request.getDestination());
        }
        else {
            logger.debug("ICMP sent: sent={} to={}",
                    sent,
                    request.getDestination());
        }
    }

    @Override
    public void run()
    {
        logger.info("Thread started: {}", Thread.currentThread().getName());
        // Read once so that this thread stays on its own descriptor even if start() later swaps in
        // a new one.
        final int fd = fileDescriptor;
        try {
            // The loop ends when stop() clears running or a newer thread replaces this one,
            // checked between receives.
            while (this.running && this.thread == Thread.currentThread()) {
                StringBuffer srcServer = new StringBuffer();
                try {
                    byte[] reply = socketApi.receiveEcho(fd, ipv6, srcServer);
                    if (reply != null) {
                        logger.debug("ICMP received: len={}", reply.length);
                        handleEchoReply(srcServer.toString(), reply);
                    }
                    else {
                        // A null reply is logged and the loop keeps going.
                        logger.warn("ICMP failed: server={} from={} to={}",
                                srcServer,
                                localAddress,
                                remoteAddress);
                    }
                }
                catch (Exception e) {
                    // Receive errors are logged and the loop continues; only running and thread
                    // decide when it ends.
                    logger.warn("ICMP recv error: from={} to={} {}",
                            this.localAddress,
                            this.remoteAddress,
                            e.getMessage());

                    // TODO: is this a reason to exit?
                }
            }
        }
        finally {
            logger.warn("Thread exiting: {}", Thread.currentThread().getName());
        }
    }

    @Override
    public synchronized boolean start()
    {
        // Calling start() while already running does nothing and returns true.
        if (!this.running) {
            logger.debug("Starting ICMP reader");

            if (this.socketClosed) {
                int fd = -1;
                try {
                    fd = socketApi.createSocket(ipv6);
                    if (fd <= 0) {
                        logger.error("Unable to create socket: err={}", fd);
                        return false;
                    }
                    socketManager.protectSocket(fd);
                }
                catch (Exception e) {
                    // If protectSocket threw after the socket was created, the descriptor is
                    // closed here so that it is not left open.
                    if (fd > 0) {
                        socketApi.closeSocket(fd, true);
                    }
                    logger.error("Unable to create socket: {}", e.getMessage());
                    return false;
                }
                this.fileDescriptor = fd;
                this.socketClosed = false;
            }

            this.running = true;
            // Installing the new thread also retires any older reader still finishing, since run()
            // compares itself against this field.
            this.thread = new Thread(this, this.getClass().getSimpleName());
            this.thread.start();

            logger.warn("Started ICMP reader: src={} fd={}",
                    remoteAddress, fileDescriptor);
        }
        return this.running;
    }

    @Override
    public synchronized void stop()
    {
        // Stopping a handler that is not running does nothing.
        if (this.running) {
            logger.warn("Stopping ICMP reader");
            Preconditions2.check(this.thread != null);
            this.running = false;
            this.socketClosed = true;
            final int closingFd = this.fileDescriptor;
            final Thread stoppingThread = this.thread;

            try {
                // Closing and joining run on the scheduler so that the caller, which holds this
                // instance's lock, does not wait for the reader thread.
                TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
                    @Override
                    public void run()
                    {
                        socketApi.closeSocket(closingFd, true);

                        try {
                            // Waits at most one second for the reader to exit. The field is then
                            // cleared only if no later start() installed a different thread in the
                            // meantime.
                            stoppingThread.join(1000);
                            synchronized (IcmpHandler.this) {
                                if (thread == stoppingThread) {
                                    thread = null;
                                }
                            }
                            logger.warn("Stopped handler: {}", this);
                        } catch (InterruptedException e) {
                            logger.error("Failed to stop handler: {}", this);
                        }
                    }
                });
            }
            catch (Exception e) {
                logger.error("Unexpected error: " + e.getMessage());
            }
        }
    }
}
