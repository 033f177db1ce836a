/*
 * Forwards registration straight to an EventBusDispatcher. Each posted event is handed to
 * TaskScheduler.INSTANCE.scheduleNow, whose task calls dispatch, instead of being dispatched
 * inside post. postIfChanged adds per-class suppression: it remembers the last event of each
 * runtime class and drops a new one that equals it.
 */
package app.cache3;

import com.velledex.manager.EventBus;

import app.core.Preconditions2;
import app.core.TaskScheduler;
import eventbus.EventBusDispatcher;

import java.util.HashMap;
import java.util.Map;

public class ThreadedEventBus implements EventBus {

    /**
     * Number of events postIfChanged has dropped as equal to the last one of their class; changed
     * only under the handlersByClass lock.
     */
    public int duplicateCount = 0;
    /**
     * Last event passed to postIfChanged, keyed by exact runtime class; plain post does not update
     * it.
     */
    public final Map<Class<? extends ValueObject>, ValueObject> handlersByClass = new HashMap<>();
    public final EventBusDispatcher eventBus;

    public ThreadedEventBus() {
        eventBus = new EventBusDispatcher();
    }

    @Override
    public void register(Object object) {
        eventBus.register(object);
    }

    @Override
    public void unregister(Object object) {
        eventBus.unregister(object);
    }

    @Override
    public void post(final ValueObject event) {
        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            @Override
            public void run() {
                eventBus.dispatch(event);
            }
        });
    }

    @Override
    public void postIfChanged(ValueObject event) {
        // Lookup and store happen under one lock, so of two equal events racing, one is stored and
        // the other dropped. Scheduling happens after the block, outside the lock.
        synchronized (handlersByClass) {
            ValueObject item = handlersByClass.get(event.getClass());
            // Equality comes from the event's equals; the first event of a class is stored and
            // posted.
            if (item != null && item.equals(event)) {
                duplicateCount += 1;
                return;
            } else {
                handlersByClass.put(event.getClass(), event);
            }
            // only a small number of event classes is expected
            Preconditions2.checkState(handlersByClass.size() < 20);
        }
        post(event);
    }
}
