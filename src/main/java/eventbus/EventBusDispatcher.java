package eventbus;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands events to registered subscribers: their one-parameter methods annotated with a subscriber
 * annotation ({@code @Subscribe} of Guava or of this package, {@code app.events.EventSubscriber})
 * whose parameter type fits the event. Runs on the caller's thread; a failing subscriber is logged
 * and the others still get the event.
 */
public class EventBusDispatcher {
    private static final Logger LOG = LoggerFactory.getLogger(EventBusDispatcher.class);

    private static final class Handler {
        final Object target;
        final Method method;

        Handler(Object target, Method method) {
            this.target = target;
            this.method = method;
        }
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

    static boolean isSubscriberMethod(Method method) {
        if (method.getParameterTypes().length != 1) {
            return false;
        }
        for (Annotation a : method.getAnnotations()) {
            String name = a.annotationType().getSimpleName();
            if (name.equals("Subscribe") || name.equals("EventSubscriber")) {
                return true;
            }
        }
        return false;
    }

    public void register(Object subscriber) {
        List<Handler> found = new ArrayList<Handler>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (isSubscriberMethod(m)) {
                    m.setAccessible(true);
                    found.add(new Handler(subscriber, m));
                }
            }
        }
        handlers.addAll(found);
    }

    public void unregister(Object subscriber) {
        for (Handler h : handlers) {
            if (h.target == subscriber) {
                handlers.remove(h);
            }
        }
    }

    public void dispatch(Object event) {
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    h.method.invoke(h.target, event);
                } catch (InvocationTargetException e) {
                    LOG.error("Event subscriber failed: " + h.method + " event=" + event, e.getCause());
                } catch (IllegalAccessException e) {
                    LOG.error("Event subscriber not callable: " + h.method, e);
                }
            }
        }
    }
}
