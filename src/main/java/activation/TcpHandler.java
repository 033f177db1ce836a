package activation;

/**
 * Whether the core service is running: the service marks itself started and stopped, and those
 * who start it (StartServiceJob) check it or wait for it.
 */
public class TcpHandler {
    private boolean running;

    /** The service calls this when it has started (true) and when it stops (false). */
    public synchronized void setRunning(boolean running) {
        this.running = running;
        notifyAll();
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
