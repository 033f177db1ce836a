package balance;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Balances the proxied requests of Wi-Fi bonding over Wi-Fi and cellular (BondingConnectionManager):
 * it counts the requests outstanding on each network (started, not yet completed or removed). While
 * Wi-Fi has fewer outstanding than its threshold (WifiBondingConfig.LBwifiThreshold) the weighted
 * pick decides; at the threshold the threshold rule decides and sends further requests to cellular.
 */
public class LoadBalancer {

    /** The balancer's decision for one request. */
    public static final class BalanceDecision {
        private final boolean useThreshold;
        private final int outstandingWifi;
        private final int pipelineIndex;

        public BalanceDecision(boolean useThreshold, int outstandingWifi, int pipelineIndex) {
            this.useThreshold = useThreshold;
            this.outstandingWifi = outstandingWifi;
            this.pipelineIndex = pipelineIndex;
        }

        /** Wi-Fi has reached its threshold: chooseType decides. */
        public boolean useThreshold() {
            return useThreshold;
        }

        public int getOutstandingWifi() {
            return outstandingWifi;
        }

        /** The cellular pipeline a request sent on cellular uses (the requests outstanding on cellular). */
        public int getPipelineIndex() {
            return pipelineIndex;
        }
    }

    private boolean enabled;
    private final Map<Integer, ConnectionType> outstanding = new HashMap<>();

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            outstanding.clear();
        }
    }

    public int getWifiThreshold() {
        return MoboConfigInstance.get().getGlobal().getWifiBonding().getLBwifiThreshold();
    }

    public synchronized BalanceDecision getDecision() {
        int wifi = count(ConnectionType.WIFI);
        return new BalanceDecision(wifi >= getWifiThreshold(), wifi, count(ConnectionType.CELLULAR));
    }

    /** Under the threshold rule: cellular when it is up (Wi-Fi is at its threshold), else Wi-Fi. */
    public ConnectionType chooseType(boolean wifiConnected, boolean cellularConnected) {
        if (cellularConnected) {
            return ConnectionType.CELLULAR;
        }
        return wifiConnected ? ConnectionType.WIFI : null;
    }

    /** A request went out on the given network. */
    public synchronized void trackRequest(int id, ConnectionType connectionUsed, String apiName, InetSocketAddress dest) {
        if (connectionUsed != null) {
            outstanding.put(id, connectionUsed);
        }
    }

    /** The request's response is complete: it is no longer outstanding. */
    public synchronized void completeRequest(int id) {
        outstanding.remove(id);
    }

    /** The request was dropped (closed, failed) before it completed. */
    public synchronized void removeRequest(int id) {
        outstanding.remove(id);
    }

    private int count(ConnectionType type) {
        int n = 0;
        for (ConnectionType t : outstanding.values()) {
            if (t == type) {
                n++;
            }
        }
        return n;
    }
}
