package app.bandwidth;

/**
 * The selector worker's queue of handlers to (re)register: a registered handler gets attachKey on
 * the worker's thread with the worker's selector (a second request handler of a double-tapped
 * connection waits there until the worker runs).
 */
public interface SelectionRegistry {

    void register(SelectionHandler handler);
}
