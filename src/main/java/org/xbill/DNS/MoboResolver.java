package org.xbill.DNS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Resolver of the engine's own DNS queries: sends each query to its servers in turn (UDP, TCP when
 * the answer is truncated) from sockets the {@link SocketBinder} binds first (the VPN app protects
 * them from the tunnel), and runs asynchronous queries on the caller's work queue instead of
 * threads of its own.
 */
public class MoboResolver implements Resolver {

    /** Where asynchronous queries run. */
    public interface WorkQueue {
        void submit(Runnable runnable);
    }

    public static final int DEFAULT_PORT = 53;
    private static final int MAX_UDP_SIZE = 65535;
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final String name;
    private final List<InetAddress> servers;
    private final SocketBinder binder;
    private final WorkQueue workQueue;
    private Duration timeout;
    private int port = DEFAULT_PORT;
    private boolean useTcp;
    private boolean ignoreTruncation;
    private OPTRecord edns;
    private TSIG tsig;
    /** Ports given with socket-address servers, by server index (null entries use the port); null when none. */
    private List<Integer> serverPorts;

    public MoboResolver(String name, List<InetAddress> servers, SocketBinder binder, WorkQueue workQueue, long timeoutMs) {
        this.name = name;
        this.servers = Collections.unmodifiableList(new ArrayList<>(servers));
        this.binder = binder;
        this.workQueue = workQueue;
        this.timeout = Duration.ofMillis(timeoutMs);
    }

    /** A resolver asking the one server {@code server} (a host name or address literal). */
    public static MoboResolver makeResolver(String server, SocketBinder binder, WorkQueue workQueue, long timeoutMs)
            throws UnknownHostException {
        return new MoboResolver(server, Collections.singletonList(InetAddress.getByName(server)), binder, workQueue, timeoutMs);
    }

    /**
     * A resolver asking {@code servers} in turn (InetAddress, InetSocketAddress or host strings) about
     * {@code authHost}; its sockets are bound by no binder.
     */
    public static MoboResolver makeResolver(String authHost, List<?> servers, WorkQueue workQueue, long timeoutMs)
            throws UnknownHostException {
        return makeResolver(authHost, servers, null, workQueue, timeoutMs);
    }

    /** A resolver asking {@code servers} in turn from sockets {@code binder} binds (may be null). */
    public static MoboResolver makeResolver(String authHost, List<?> servers, SocketBinder binder, WorkQueue workQueue,
                                            long timeoutMs) throws UnknownHostException {
        List<InetAddress> addresses = new ArrayList<>();
        List<Integer> ports = new ArrayList<>();
        for (Object server : servers) {
            if (server instanceof InetAddress) {
                addresses.add((InetAddress) server);
                ports.add(null);
            } else if (server instanceof InetSocketAddress) {
                addresses.add(((InetSocketAddress) server).getAddress());
                ports.add(((InetSocketAddress) server).getPort());
            } else if (server != null) {
                addresses.add(InetAddress.getByName(server.toString()));
                ports.add(null);
            }
        }
        if (addresses.isEmpty()) {
            throw new UnknownHostException("No DNS servers for " + authHost);
        }
        MoboResolver resolver = new MoboResolver(authHost, addresses, binder, workQueue, timeoutMs);
        resolver.serverPorts = ports;
        return resolver;
    }

    public List<InetAddress> getServers() {
        return servers;
    }

    /**
     * Sends {@code query} on the work queue; the listener gets the answer or the error.
     *
     * @return the id the listener is called with
     */
    public Object submit(final Message query, final ResolverListener listener) {
        final Integer id = NEXT_ID.incrementAndGet();
        workQueue.submit(new Runnable() {
            @Override
            public void run() {
                Message response;
                try {
                    response = send(query);
                } catch (Exception e) {
                    listener.handleException(id, e);
                    return;
                }
                listener.receiveMessage(id, response);
            }
        });
        return id;
    }

    @Override
    public Object sendAsync(Message query, ResolverListener listener) {
        return submit(query, listener);
    }

    @Override
    public CompletionStage<Message> sendAsync(Message query) {
        return sendAsync(query, (Executor) new Executor() {
            @Override
            public void execute(Runnable command) {
                workQueue.submit(command);
            }
        });
    }

    @Override
    public CompletionStage<Message> sendAsync(final Message query, Executor executor) {
        final CompletableFuture<Message> future = new CompletableFuture<>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    future.complete(send(query));
                } catch (Exception e) {
                    future.completeExceptionally(e);
                }
            }
        });
        return future;
    }

    /** Asks the servers in turn; the first answer wins, the last error is thrown when none answers. */
    @Override
    public Message send(Message query) throws IOException {
        Message q = query.clone();
        if (edns != null && q.getOPT() == null) {
            q.addRecord(edns, Section.ADDITIONAL);
        }
        if (tsig != null) {
            q.setTSIG(tsig);
        }
        byte[] wire = q.toWire(MAX_UDP_SIZE);
        IOException last = null;
        for (int i = 0; i < servers.size(); i++) {
            InetAddress server = servers.get(i);
            Integer serverPort = serverPorts != null ? serverPorts.get(i) : null;
            InetSocketAddress address = new InetSocketAddress(server, serverPort != null ? serverPort : port);
            try {
                Message response = useTcp ? exchangeTcp(address, wire) : exchangeUdp(address, wire);
                if (!useTcp && !ignoreTruncation && response.getHeader().getFlag(Flags.TC)) {
                    response = exchangeTcp(address, wire);
                }
                if (response.getHeader().getID() != q.getHeader().getID()) {
                    throw new WireParseException("Answer id " + response.getHeader().getID()
                            + " does not match query id " + q.getHeader().getID() + " from " + address);
                }
                return response;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new IOException("No DNS servers for " + name);
    }

    private Message exchangeUdp(InetSocketAddress server, byte[] wire) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            if (binder != null) {
                binder.bindDatagramSocket(socket, socket.getLocalSocketAddress());
            }
            socket.setSoTimeout(timeoutMillis());
            socket.send(new DatagramPacket(wire, wire.length, server));
            byte[] buffer = new byte[MAX_UDP_SIZE];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                throw new SocketTimeoutException("DNS query to " + server + " timed out");
            }
            return new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    private Message exchangeTcp(InetSocketAddress server, byte[] wire) throws IOException {
        try (Socket socket = new Socket()) {
            if (binder != null) {
                binder.bindSocket(socket, new InetSocketAddress(0));
            }
            socket.setSoTimeout(timeoutMillis());
            socket.connect(server, timeoutMillis());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeShort(wire.length);
            out.write(wire);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
            return new Message(answer);
        }
    }

    private int timeoutMillis() {
        long ms = timeout.toMillis();
        return ms <= 0 || ms > Integer.MAX_VALUE ? 0 : (int) ms;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public void setTCP(boolean flag) {
        this.useTcp = flag;
    }

    @Override
    public void setIgnoreTruncation(boolean flag) {
        this.ignoreTruncation = flag;
    }

    @Override
    public void setEDNS(int version, int payloadSize, int flags, List<EDNSOption> options) {
        this.edns = version < 0 ? null : new OPTRecord(payloadSize == 0 ? 1280 : payloadSize, 0, version, flags, options);
    }

    @Override
    public void setTSIGKey(TSIG key) {
        this.tsig = key;
    }

    @Override
    public void setTimeout(Duration timeout) {
        this.timeout = timeout;
    }

    @Override
    public Duration getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return "MoboResolver[" + name + " " + servers + ":" + port + "]";
    }
}
