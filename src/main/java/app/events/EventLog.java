package app.events;

/**
 * The log of notable events of the packet engine (the platform's implementation is injected into
 * the service and handed on to the engine parts that report to it).
 */
public interface EventLog {
}
