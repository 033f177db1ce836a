package app.bandwidth;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * What the selector worker of the packet engine's TCP connections (ConnectionDispatcher) hands a
 * connection when it takes it up on its thread: an {@link Event} with the worker's selector and key
 * registry, and the key that brought the connection there (null for a registration).
 */
public final class SelectorEvent {

    private SelectorEvent() {
    }

    /** One event of the worker for a connection (ClientConnection.handleEvent). */
    public static class Event implements SelectionHandler.SelectionContext {
        private final Selector selector;
        private final SelectionKeyRegistry registry;
        private final SelectionKey key;

        public Event(Selector selector, SelectionKeyRegistry registry, SelectionKey key) {
            this.selector = selector;
            this.registry = registry;
            this.key = key;
        }

        @Override
        public Selector getSelector() {
            return selector;
        }

        @Override
        public SelectionKeyRegistry getRegistry() {
            return registry;
        }

        /** The key that brought the connection to the worker; null when it was registered. */
        public SelectionKey getKey() {
            return key;
        }
    }
}
