/*
 * Declares how handlers are subscribed to, and removed from, events of a given class, each
 * subscription carrying an executor.
 */
package app.events;

import java.util.concurrent.Executor;

import com.google.firebase.events.EventHandler;

public interface EventRegistry {

    public void register(Class<?> cls, Executor executor, EventHandler listener);

    /**
     * Takes no executor, so a handler is identified only by its event class and itself.
     */
    public void unregister(Class<?> cls, EventHandler listener);

}
