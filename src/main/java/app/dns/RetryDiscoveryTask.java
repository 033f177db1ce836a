/*
 * Runnable that restarts discovery for the listener's manager and address listener;
 * DiscoveryListener schedules it immediately after a run exhausts its servers.
 */
package app.dns;

public class RetryDiscoveryTask implements Runnable {

    public final DiscoveryListener discoveryListener;

    public RetryDiscoveryTask(DiscoveryListener discoveryListener) {
        this.discoveryListener = discoveryListener;
    }

    @Override
    public void run() {
        Dns64Manager.restartDiscovery(
                discoveryListener.manager,
                discoveryListener.listener);
    }
}
