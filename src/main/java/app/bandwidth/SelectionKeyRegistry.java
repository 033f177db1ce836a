/*
 * Keeps the selection key of each connection, plus a set of keys flagged ready without I/O, which
 * ChannelServerWorker drains after each select. KeySet wraps a concurrent set whose add, addAll
 * and retainAll throw. Keys therefore enter only through markReady, while removal stays open for
 * the draining iterator.
 */
package app.bandwidth;

import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SelectionKeyRegistry {

    public static class KeySet implements Set<SelectionKey> {
        /**
         * Backed by ConcurrentHashMap, so adding keys and iterating can overlap without
         * ConcurrentModificationException; its iterator supports remove.
         */
        public Set<SelectionKey> keys = Collections.newSetFromMap(new ConcurrentHashMap<SelectionKey, Boolean>());

        @Override
        public void clear() {
            keys.clear();
        }

        @Override
        public boolean contains(Object o) {
            return keys.contains(o);
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return keys.containsAll(c);
        }

        @Override
        public boolean isEmpty() {
            return keys.isEmpty();
        }

        @Override
        public Iterator<SelectionKey> iterator() {
            return keys.iterator();
        }

        @Override
        public int size() {
            return keys.size();
        }

        @Override
        public Object[] toArray() {
            return keys.toArray();
        }

        @Override
        public <T> T[] toArray(T[] array) {
            return keys.toArray(array);
        }

        @Override
        public boolean addAll(Collection<? extends SelectionKey> c) {
            throw new UnsupportedOperationException("addAll not allowed");
        }

        @Override
        public boolean remove(Object o) {
            return keys.remove(o);
        }

        @Override
        public boolean add(SelectionKey key) {
            throw new UnsupportedOperationException("add not allowed");
        }

        public final void addInternal(SelectionKey key) {
            keys.add(key);
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return keys.removeAll(c);
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            throw new UnsupportedOperationException("retainAll not allowed");
        }

        /**
         * The route markReady uses, since the public add throws.
         */
        public static void addKey(KeySet keySet, SelectionKey key) {
            keySet.addInternal(key);
        }
    }

    /**
     * One key per connection; registering the same connection again replaces the earlier key.
     */
    public final Map<KeyManagedConnection, SelectionKey> keyByConnection = new ConcurrentHashMap<>();
    public final KeySet readyKeys = new KeySet();

    /**
     * Only keys whose attachment is a KeyManagedConnection may come here, since the cast fails
     * otherwise. An unattached key is ignored and returns false.
     */
    public boolean register(SelectionKey key) {
        KeyManagedConnection dataSource = (KeyManagedConnection) key.attachment();
        if (dataSource != null) {
            keyByConnection.put(dataSource, key);
            return true;
        }
        return false;
    }

    /**
     * A connection with no registered key adds nothing and returns false.
     */
    public boolean markReady(KeyManagedConnection dataSource) {
        SelectionKey key = keyByConnection.get(dataSource);
        if (key != null) {
            KeySet.addKey(readyKeys, key);
        }
        return key != null;
    }

    public Set<SelectionKey> getReadyKeys() {
        return readyKeys;
    }

    /**
     * Also drops any pending ready entry, so the worker does not process the key of a removed
     * connection.
     */
    public boolean unregister(KeyManagedConnection conn) {
        SelectionKey key = keyByConnection.remove(conn);
        if (key != null) {
            readyKeys.remove(key);
        }
        return key != null;
    }
}
