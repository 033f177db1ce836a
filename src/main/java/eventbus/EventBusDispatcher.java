package eventbus;

import com.google.common.eventbus.EventBus;

/**
 * Hands events to the subscribers registered on it: their methods annotated with Guava's
 * {@code @Subscribe} whose parameter type fits the event. Runs on the caller's thread.
 */
public class EventBusDispatcher {
    public final EventBus bus = new EventBus("app-events");

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void dispatch(Object event) {
        bus.post(event);
    }
}
