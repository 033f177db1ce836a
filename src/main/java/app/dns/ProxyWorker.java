package app.dns;

/**
 * A worker of the packet engine (the ICMP handlers) that runs on its own thread while started.
 */
public interface ProxyWorker {

    /** @return false when the worker could not start */
    boolean start();

    void stop();
}
