package app.bandwidth;

import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

import app.dcp.ClientConnection;
import app.dns.TcpConnection;

/**
 * The selector worker of the packet engine's TCP connections (the PacketManager's
 * ConnectionStats): a connection that needs the selector (its request handler has a server
 * channel) is queued here and taken up on the worker's thread ({@link ClientConnection#onRegister},
 * {@link ClientConnection#handleEvent}, which registers the handler's channel). Then every selected
 * key goes to the connection it is attached to ({@link ClientConnection#dispatchKey}); a key the
 * connection is done with is cancelled and its channel closed. Connections idle past their timeout
 * are asked whether they may close ({@link ClientConnection#onIdle}) and closed.
 */
public class ConnectionDispatcher implements ConnectionStats, Runnable {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ConnectionDispatcher.class.getSimpleName());
    /** Longest wait for events; idle connections are checked at least this often. */
    public static final long SELECT_TIMEOUT_MS = 1000L;

    public final SocketManager socketCloser;
    public final Queue<ClientConnection> pending = new ConcurrentLinkedQueue<>();
    /** The connections taken up (the worker thread's own list). */
    public final List<ClientConnection> connections = new ArrayList<>();
    public final SelectionKeyRegistry registry = new SelectionKeyRegistry();
    public volatile Selector selector;
    public volatile boolean stopped;
    public Thread thread;

    public ConnectionDispatcher(SocketManager socketCloser) {
        this.socketCloser = socketCloser;
    }

    /** Opens the selector and starts the worker thread. */
    public synchronized void start() throws IOException {
        if (thread != null) {
            return;
        }
        stopped = false;
        selector = Selector.open();
        thread = new Thread(this, "TCP-Dispatcher");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops the worker; the keys are cancelled and the selector closed on its thread. */
    public synchronized void stop() {
        stopped = true;
        Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
        thread = null;
    }

    @Override
    public void register(TcpConnection connection) {
        enqueue(connection);
    }

    /** A connection's second (double-tapped) request handler waits here to be registered. */
    @Override
    public void register(SelectionHandler handler) {
        if (handler instanceof ClientConnection) {
            enqueue((ClientConnection) handler);
        } else {
            LOG.warn("Not a connection, not registered: {}", handler);
        }
    }

    public void enqueue(ClientConnection connection) {
        pending.add(connection);
        Selector s = selector;
        if (s != null) {
            s.wakeup();
        }
    }

    @Override
    public void run() {
        Selector s = selector;
        try {
            while (!stopped) {
                runOnce(s);
            }
        } catch (ClosedSelectorException e) {
            LOG.warn("Selector closed");
        } finally {
            for (SelectionKey key : s.keys()) {
                key.cancel();
            }
            try {
                s.close();
            } catch (IOException e) {
                LOG.warn("Error closing selector", e);
            }
            connections.clear();
            LOG.warn("Stopped");
        }
    }

    public final void runOnce(Selector s) {
        ClientConnection conn;
        while ((conn = pending.poll()) != null) {
            try {
                conn.onRegister(s);
                conn.handleEvent(new SelectorEvent.Event(s, registry, null));
                if (!connections.contains(conn)) {
                    connections.add(conn);
                }
            } catch (IOException | RuntimeException e) {
                LOG.warn("Error registering {}: {}", conn, e.toString());
            }
        }

        try {
            s.select(SELECT_TIMEOUT_MS);
        } catch (IOException e) {
            LOG.error("select", e);
        }

        Iterator<SelectionKey> it = s.selectedKeys().iterator();
        while (it.hasNext()) {
            SelectionKey key = it.next();
            it.remove();
            dispatch(key);
        }
        it = registry.getReadyKeys().iterator();
        while (it.hasNext()) {
            SelectionKey key = it.next();
            it.remove();
            dispatch(key);
        }

        checkIdle();
    }

    /** Hands the key to its connection; a key without one, or one its connection is done with, is closed. */
    public final void dispatch(SelectionKey key) {
        Object attachment = key.attachment();
        boolean done;
        if (attachment instanceof ClientConnection) {
            try {
                done = ((ClientConnection) attachment).dispatchKey(key);
            } catch (CancelledKeyException e) {
                done = true;
            } catch (RuntimeException e) {
                LOG.warn("Error handling key of {}", attachment, e);
                done = true;
            }
        } else {
            done = true;
        }
        if (done && key.isValid() && key.attachment() == attachment) {
            key.attach(null);
            key.cancel();
            socketCloser.close(key.channel());
        }
    }

    /** Connections past their idle timeout close when they agree (onIdle); finished ones are dropped. */
    public final void checkIdle() {
        Iterator<ClientConnection> it = connections.iterator();
        while (it.hasNext()) {
            ClientConnection conn = it.next();
            if (conn.buffersMissing() || conn instanceof TcpConnection && (((TcpConnection) conn).isClosed()
                    || ((TcpConnection) conn).isTimeWait())) {
                it.remove();
            } else if (conn.isTimedOut()) {
                try {
                    if (conn.onIdle()) {
                        LOG.info("Closing idle {}", conn);
                        conn.close();
                        it.remove();
                    }
                } catch (RuntimeException e) {
                    LOG.warn("Error closing idle {}", conn, e);
                    it.remove();
                }
            }
        }
    }
}
