package app.events;

import java.util.concurrent.Executor;

import app.events.b_2;

public interface EventRegistry {

    /**
     * The listener is registered for the given class, and the executor is passed along with it.
     */
    public void register(Class<?> cls, Executor executor, b_2 listener);

    /**
     * Takes the same class and listener pair that was given to register.
     */
    public void unregister(Class<?> cls, b_2 listener);

}
