/*
 * Lets a connection record its selection key and flag itself ready through a SelectionKeyRegistry;
 * both calls do nothing while keyRegistry is null.
 */
package app.bandwidth;

import java.nio.channels.SelectionKey;

public abstract class KeyManagedConnection extends ConnectionBase {

    public SelectionKeyRegistry keyRegistry;

    public void registerKey(SelectionKey key) {
        if (keyRegistry != null) {
            keyRegistry.register(key);
        }
    }

    public void markReady(KeyManagedConnection conn) {
        if (keyRegistry != null) {
            keyRegistry.markReady(conn);
        }
    }

}
