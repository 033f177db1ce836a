package eventbus;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.events.EventSubscriber;

/** Delivery of posted events to the subscriber methods whose parameter type fits. */
public class EventBusDispatcherTest {

    static class Listener {
        final List<Object> got = new ArrayList<Object>();

        @EventSubscriber
        public void onText(String text) {
            got.add("text:" + text);
        }

        @com.google.common.eventbus.Subscribe
        public void onNumber(Integer n) {
            got.add("number:" + n);
        }

        public void notASubscriber(String ignored) {
            got.add("wrong");
        }

        @EventSubscriber
        public void failing(Long value) {
            throw new IllegalStateException("boom");
        }
    }

    @Test
    public void eventsReachTheMatchingSubscribersOnly() {
        EventBusDispatcher bus = new EventBusDispatcher();
        Listener listener = new Listener();
        bus.register(listener);

        bus.dispatch("a");
        bus.dispatch(7);
        bus.dispatch(1L);          // its subscriber throws: logged, nothing else happens
        bus.dispatch(2.5);         // no subscriber for Double

        assertEquals(java.util.Arrays.asList("text:a", "number:7"), listener.got);
    }

    @Test
    public void unregisteredSubscribersGetNothing() {
        EventBusDispatcher bus = new EventBusDispatcher();
        Listener listener = new Listener();
        bus.register(listener);
        bus.unregister(listener);

        bus.dispatch("a");

        assertEquals(0, listener.got.size());
    }
}
