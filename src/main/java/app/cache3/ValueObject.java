package app.cache3;

/**
 * An event posted on the event bus (com.velledex.manager.EventBus). It is compared by value:
 * postIfChanged drops an event equal to the last one of its class, so implementations define
 * equals and hashCode over their content.
 */
public interface ValueObject {
}
