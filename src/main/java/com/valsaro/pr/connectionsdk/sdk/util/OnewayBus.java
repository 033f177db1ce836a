package com.valsaro.pr.connectionsdk.sdk.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A one-way message bus: the SDK posts debug messages, listeners receive them.
 */
public class OnewayBus {
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public void register(Consumer<Object> listener) {
        listeners.add(listener);
    }

    public void unregister(Consumer<Object> listener) {
        listeners.remove(listener);
    }

    public void post(Object message) {
        for (Consumer<Object> listener : listeners) {
            listener.accept(message);
        }
    }
}
