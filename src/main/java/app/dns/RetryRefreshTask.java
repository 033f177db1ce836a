/*
 * Runnable that restarts discovery; DiscoveryListener schedules it after the retry delay when an
 * IPv6-only network found no prefix.
 */
package app.dns;

public class RetryRefreshTask implements Runnable {

    public final DiscoveryListener discoveryListener;

    public RetryRefreshTask(DiscoveryListener listener) {
        this.discoveryListener = listener;
    }

    @Override
    public void run() {
        Dns64Manager.restartDiscovery(
                discoveryListener.manager,
                discoveryListener.listener);
    }
}
