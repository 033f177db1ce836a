package app.events;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface's method as an event handler of the event bus: a one-parameter method taking
 * the event. Method annotations are not inherited, so the implementing method carries
 * {@link EventSubscriber}, which the bus looks for.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
}
