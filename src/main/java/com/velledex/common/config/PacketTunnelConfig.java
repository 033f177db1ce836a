package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Tunnel settings: memory thresholds, run-time minimums, handler compacting and which connection
 * types always start the tunnel. Call validate() after changing the memory ranges or
 * alwaysStartTunnel.
 */
public class PacketTunnelConfig implements MoboConfigBase {

    /**
     * Volatile so a value written by one thread through setLastMemoryUsage is seen by threads
     * calling isHighMemory without locking.
     */
    private volatile long lastMemoryUsage;

    // set these to default to be nice to memory
    private boolean dynamicallyReduceHandlers = true;

    private boolean notifyOnHighMemoryRestart = false;

    private int minPacketTunnelRunTimeSecs = 300;

    private int minHighMemoryTimeSecs = 120;

    /**
     * Computed as 14 * 1024 * 1024 = 14,680,064. isHighMemory still compares against it, so
     * changing it changes that result.
     */
    @Deprecated
    private double highMemoryRangeStart = 14 * 1024 * 1024;

    /**
     * Computed as 14.5 * 1024 * 1024 = 15,204,352. validate() rejects a start above this end;
     * equal values pass.
     */
    @Deprecated
    private double highMemoryRangeEnd = 14.5 * 1024 * 1024;

    /**
     * The available-memory range runs downward: the start (1,048,576) must be at least the end, or
     * validate() throws.
     */
    private double lowMemoryAvailableRangeStart = 1024 * 1024;
    /**
     * Computed as 1024 * 500 = 512,000, which is below the start as validate() requires.
     */
    private double lowMemoryAvailableRangeEnd = 1024 * 500;

    /**
     * Computed as 1024 * 1024 * 10 = 10,485,760.
     */
    private double highAvailableMemory = 1024 * 1024 * 10;

    private int minIdleThresholdSecs = 10;

    private ClientHandlerCompactingConfig handlerCompactingConfig = new ClientHandlerCompactingConfig();

    private String privateRelayTestUrl = "http://neverssl.com/";

    //Connection types (WIFI and/or CELLULAR) for which the tunnel should always be started.
    private String[] alwaysStartTunnel = new String[0];

    public PacketTunnelConfig() {
    }

    /**
     * Checks the alwaysStartTunnel config to see if it contains the specified connection type.
     *
     * @param connectionType the connection type
     * @return true if it contains the specified connection type; false - otherwise
     */
    private boolean getAlwaysStartTunnelContainsConnection(ConnectionType connectionType) {
        // A null array is allowed here and gives false for every connection type.
        if (alwaysStartTunnel != null) {
            for (String type : alwaysStartTunnel) {
                // The case-insensitive match means "wifi" and "WIFI" both count. A null entry
                // never matches.
                if (connectionType.toString().equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in this config.
     */
    public String[] getAlwaysStartTunnel() {
        return alwaysStartTunnel;
    }

    /**
     * Checks if the alwaysStartTunnel config contains CELLULAR.
     *
     * @return true if it contains CELLULAR; false - otherwise
     */
    public boolean getAlwaysStartTunnelContainsCellular() {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.CELLULAR);
    }

    /**
     * Checks if the alwaysStartTunnel config contains WIFI.
     *
     * @return true if it contains WIFI; false - otherwise
     */
    public boolean getAlwaysStartTunnelContainsWifi() {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.WIFI);
    }

    public ClientHandlerCompactingConfig getHandlerCompactingConfig() {
        return handlerCompactingConfig;
    }

    public double getHighAvailableMemory() {
        return highAvailableMemory;
    }

    /**
     * Deprecated
     *
     * @return the end of the high memory range that we consider.
     */
    @Deprecated
    public double getHighMemoryRangeEnd() {
        return highMemoryRangeEnd;
    }

    /**
     * Deprecated
     *
     * @return the start of the high memory range that we consider.
     */
    @Deprecated
    public double getHighMemoryRangeStart() {
        return highMemoryRangeStart;
    }

    /**
     * @return the last recorded memory usage.
     */
    public long getLastMemoryUsage() {
        return lastMemoryUsage;
    }

    public double getLowMemoryAvailableRangeEnd() {
        return lowMemoryAvailableRangeEnd;
    }

    public double getLowMemoryAvailableRangeStart() {
        return lowMemoryAvailableRangeStart;
    }

    public int getMinHighMemoryTimeSecs() {
        return minHighMemoryTimeSecs;
    }

    public int getMinIdleThresholdSecs() {
        return minIdleThresholdSecs;
    }

    public int getMinPacketTunnelRunTimeSecs() {
        return minPacketTunnelRunTimeSecs;
    }

    public String getPrivateRelayTestUrl() {
        return privateRelayTestUrl;
    }

    public boolean isDynamicallyReduceHandlers() {
        return dynamicallyReduceHandlers;
    }

    /**
     * @return true if the last memory usage is above the start of the high memory range.
     */
    public boolean isHighMemory() {
        // Strict comparison: usage exactly equal to the start does not count as high. The long is
        // widened to double for the comparison.
        return lastMemoryUsage > getHighMemoryRangeStart();
    }

    public boolean isNotifyOnHighMemoryRestart() {
        return notifyOnHighMemoryRestart;
    }

    public void setAlwaysStartTunnel(String[] alwaysStartTunnel) {
        this.alwaysStartTunnel = alwaysStartTunnel;
    }

    public void setDynamicallyReduceHandlers(boolean dynamicallyReduceHandlers) {
        this.dynamicallyReduceHandlers = dynamicallyReduceHandlers;
    }

    public void setHandlerCompactingConfig(ClientHandlerCompactingConfig handlerCompactingConfig) {
        this.handlerCompactingConfig = handlerCompactingConfig;
    }

    public void setHighAvailableMemory(double highAvailableMemory) {
        this.highAvailableMemory = highAvailableMemory;
    }

    /**
     * Deprecated
     *
     * @param highMemoryRangeEnd the end of the high memory range to use, which must be greater than the start of the range.
     */
    @Deprecated
    public void setHighMemoryRangeEnd(double highMemoryRangeEnd) {
        this.highMemoryRangeEnd = highMemoryRangeEnd;
    }

    /**
     * Deprecated
     *
     * @param highMemoryRangeStart the start of the high memory range to use, must be less than end of the range.
     */
    @Deprecated
    public void setHighMemoryRangeStart(double highMemoryRangeStart) {
        this.highMemoryRangeStart = highMemoryRangeStart;
    }

    public void setLastMemoryUsage(long lastMemoryUsage) {
        this.lastMemoryUsage = lastMemoryUsage;
    }

    public void setLowMemoryAvailableRangeEnd(double lowMemoryAvailableRangeEnd) {
        this.lowMemoryAvailableRangeEnd = lowMemoryAvailableRangeEnd;
    }

    public void setLowMemoryAvailableRangeStart(double lowMemoryAvailableRangeStart) {
        this.lowMemoryAvailableRangeStart = lowMemoryAvailableRangeStart;
    }

    public void setMinHighMemoryTimeSecs(int minHighMemoryTimeSecs) {
        this.minHighMemoryTimeSecs = minHighMemoryTimeSecs;
    }

    public void setMinIdleThresholdSecs(int minIdleThresholdSecs) {
        this.minIdleThresholdSecs = minIdleThresholdSecs;
    }

    public void setMinPacketTunnelRunTimeSecs(int minPacketTunnelRunTimeSecs) {
        this.minPacketTunnelRunTimeSecs = minPacketTunnelRunTimeSecs;
    }

    public void setNotifyOnHighMemoryRestart(boolean notifyOnHighMemoryRestart) {
        this.notifyOnHighMemoryRestart = notifyOnHighMemoryRestart;
    }

    public void setPrivateRelayTestUrl(String privateRelayTestUrl) {
        this.privateRelayTestUrl = privateRelayTestUrl;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Equal start and end pass this check; only a start above the end is rejected.
        if (highMemoryRangeStart > highMemoryRangeEnd) {
            throw new IllegalStateException("Invalid config, highMemoryRangeEnd must be greater than highMemoryRangeStart, " +
                    "highMemoryRangeStart=" + highMemoryRangeStart + " highMemoryRangeEnd=" + highMemoryRangeEnd);
        }

        // The low range is reversed (start >= end). Only an end above the start is rejected.
        if (lowMemoryAvailableRangeEnd > lowMemoryAvailableRangeStart) {
            throw new IllegalStateException("Invalid config, lowMemoryAvailableRangeStart must be greater than " +
                    "lowMemoryAvailableRangeEnd, lowMemoryAvailableRangeStart=" + lowMemoryAvailableRangeStart +
                    " lowMemoryAvailableRangeEnd=" + lowMemoryAvailableRangeEnd);
        }

        //Validate that the alwaysStartTunnel array only contains WIFI and/or CELLULAR
        if (alwaysStartTunnel != null && alwaysStartTunnel.length > 0) {
            for (String type : alwaysStartTunnel) {
                if (!ConnectionType.WIFI.toString().equalsIgnoreCase(type)
                        && !ConnectionType.CELLULAR.toString().equalsIgnoreCase(type)) {
                    throw new IllegalStateException("Invalid PacketTunnelConfig, alwaysStartTunnel should only contain " +
                            "ConnectionType.WIFI and/or ConnectionType.CELLULAR");
                }
            }
        }
    }

    /**
     * Timing and count limits for compacting client handlers. validate() here accepts any values.
     */
    public static class ClientHandlerCompactingConfig implements MoboConfigBase {

        private long idleThresholdMS = 5000;

        private long idlePersistentThresholdMS = 60000;
        private long idlePersistentThresholdHighMemMS = 10000;

        private long idleUnusedThresholdMS = 60000;

        private long maxIdleThresholdMS = 5000;

        private long connectionWaitThresholdMS = 10000;

        private long compactingIntervalMS = 10000;

        /**
         * The getter comments describe this as the handler count above which the idle persistent
         * threshold is used. It defaults higher than maxHandlers (30 vs 20).
         */
        private int handlersThreshold = 30;
        private int maxHandlers = 20;

        /**
         * The default of 0 leaves this threshold unset.
         */
        private long compactMemoryThreshold = 0;

        public long getCompactMemoryThreshold() {
            return compactMemoryThreshold;
        }

        /**
         * The amount of time between compacting.
         */
        public long getCompactingIntervalMS() {
            return compactingIntervalMS;
        }

        /**
         * The threshold for waiting on a connection.
         */
        public long getConnectionWaitThresholdMS() {
            return connectionWaitThresholdMS;
        }

        /**
         * The number of handlers before switching to the idle persistent duration.
         */
        public int getHandlersThreshold() {
            return handlersThreshold;
        }

        /**
         * The idle persistent threshold used when memory is high.
         */
        public long getIdlePersistentThresholdHighMemMS() {
            return idlePersistentThresholdHighMemMS;
        }

        /**
         * The idle persistent threshold.
         */
        public long getIdlePersistentThresholdMS() {
            return idlePersistentThresholdMS;
        }

        /**
         * The idle threshold.
         */
        public long getIdleThresholdMS() {
            return idleThresholdMS;
        }

        /**
         * The threshold for handlers that haven't been used.
         */
        public long getIdleUnusedThresholdMS() {
            return idleUnusedThresholdMS;
        }

        public int getMaxHandlers() {
            return maxHandlers;
        }

        public long getMaxIdleThresholdMS() {
            return maxIdleThresholdMS;
        }

        public void setCompactMemoryThreshold(long compactMemoryThreshold) {
            this.compactMemoryThreshold = compactMemoryThreshold;
        }

        public void setCompactingIntervalMS(long compactingIntervalMS) {
            this.compactingIntervalMS = compactingIntervalMS;
        }

        public void setConnectionWaitThresholdMS(long connectionWaitThresholdMS) {
            this.connectionWaitThresholdMS = connectionWaitThresholdMS;
        }

        public void setHandlersThreshold(int handlersThreshold) {
            this.handlersThreshold = handlersThreshold;
        }

        public void setIdlePersistentThresholdHighMemMS(long idlePersistentThresholdHighMemMS) {
            this.idlePersistentThresholdHighMemMS = idlePersistentThresholdHighMemMS;
        }

        public void setIdlePersistentThresholdMS(long idlePersistentThresholdMS) {
            this.idlePersistentThresholdMS = idlePersistentThresholdMS;
        }

        public void setIdleThresholdMS(long idleThresholdMS) {
            this.idleThresholdMS = idleThresholdMS;
        }

        public void setIdleUnusedThresholdMS(long idleUnusedThresholdMS) {
            this.idleUnusedThresholdMS = idleUnusedThresholdMS;
        }

        public void setMaxHandlers(int maxHandlers) {
            this.maxHandlers = maxHandlers;
        }

        public void setMaxIdleThresholdMS(long maxIdleThresholdMS) {
            this.maxIdleThresholdMS = maxIdleThresholdMS;
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }
}
