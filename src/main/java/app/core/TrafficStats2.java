package app.core;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * One row of the statistics report (StatsReportBuilder): an account ("(a) "), a domain or tracked
 * resource ("(d) ") or an app/site of the top-savers list, with its counters. Rows of the same key
 * are merged by adding counters (the add methods); the usage screens and the statistics content
 * provider read them back. Rows sort by their total, the bytes they saved (getTotal).
 */
public class TrafficStats2 implements Comparable<TrafficStats2> {
    public String type;
    public String label;
    public String address;
    public String region;
    public String provider;
    public String category;
    public String carrier;
    public int attempts;
    public int rank;
    public int signal;
    public long activeMillis;
    public long averageRate;
    public long bufferBytes;
    public long bufferedMs;
    public long bytesPerSecond;
    public long cachedBytes;
    public long connectedAt;
    public long dataBytes;
    public long disconnectedAt;
    public long downloadBytes;
    public long dropCount;
    public long duration;
    public long errorCount;
    public long errors;
    public long failureCount;
    public long handovers;
    public long idleMillis;
    public long jitterCount;
    public long jitterTotal;
    public long lastSampleTime;
    public long lastUpdateTime;
    public long latency;
    public long latencyTotal;
    public long lossCount;
    public long lostBytes;
    public long maxLatency;
    public long minLatency;
    public long otherBytes;
    public long packets;
    public long pauseMillis;
    public long peakLatency;
    public long peakRate;
    public long peakUsage;
    public long pendingBytes;
    public long reconnects;
    public long retryCount;
    public long rttTotal;
    public long rxBytes;
    public long score;
    public long sentBytes;
    public long sentPackets;
    public long sessionCount;
    public long stallCount;
    public long successCount;
    public long timeoutCount;
    public long totalSamples;
    public long txBytes;
    public long uploadBytes;
    public long uptime;
    public long vpnBytes;
    public boolean tracked;
    public ConnectionType connectionType;
    public ConnectionType lastConnectionType;

    /**
     * Bytes the row saved, as ConnectionStats2.getTotal counts a stat row (the top-savers rows take its columns,
     * StatsReportBuilder.gatherTopSavers): from the cache (uptime), by compression (original activeMillis less
     * compressed idleMillis, none below 0) and on video (connectedAt).
     */
    public long getTotal() {
        return uptime + Math.max(activeMillis - idleMillis, 0) + connectedAt;
    }

    @Override
    public int compareTo(TrafficStats2 other) {
        return Long.compare(getTotal(), other.getTotal());
    }

    @Override
    public String toString() {
        return (type == null ? "" : type) + (label != null ? label : address) + " total=" + getTotal() + " tx=" + txBytes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public long getActiveMillis() {
        return activeMillis;
    }

    public void setActiveMillis(long activeMillis) {
        this.activeMillis = activeMillis;
    }

    public void addActiveMillis(long delta) {
        this.activeMillis += delta;
    }

    public long getAverageRate() {
        return averageRate;
    }

    public void setAverageRate(long averageRate) {
        this.averageRate = averageRate;
    }

    public void addBufferBytes(long delta) {
        this.bufferBytes += delta;
    }

    public void setBufferedMs(long bufferedMs) {
        this.bufferedMs = bufferedMs;
    }

    public void addBufferedMs(long delta) {
        this.bufferedMs += delta;
    }

    public long getBytesPerSecond() {
        return bytesPerSecond;
    }

    public void addBytesPerSecond(long delta) {
        this.bytesPerSecond += delta;
    }

    public long getCachedBytes() {
        return cachedBytes;
    }

    public void addCachedBytes(long delta) {
        this.cachedBytes += delta;
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public void setConnectedAt(long connectedAt) {
        this.connectedAt = connectedAt;
    }

    public void addConnectedAt(long delta) {
        this.connectedAt += delta;
    }

    public long getDataBytes() {
        return dataBytes;
    }

    public void addDataBytes(long delta) {
        this.dataBytes += delta;
    }

    public void setDisconnectedAt(long disconnectedAt) {
        this.disconnectedAt = disconnectedAt;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }

    public void addDownloadBytes(long delta) {
        this.downloadBytes += delta;
    }

    public void addDropCount(long delta) {
        this.dropCount += delta;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public void addErrorCount(long delta) {
        this.errorCount += delta;
    }

    public long getErrors() {
        return errors;
    }

    public void addErrors(long delta) {
        this.errors += delta;
    }

    public long getFailureCount() {
        return failureCount;
    }

    public void addFailureCount(long delta) {
        this.failureCount += delta;
    }

    public void addHandovers(long delta) {
        this.handovers += delta;
    }

    public void setIdleMillis(long idleMillis) {
        this.idleMillis = idleMillis;
    }

    public void addIdleMillis(long delta) {
        this.idleMillis += delta;
    }

    public void setJitterCount(long jitterCount) {
        this.jitterCount = jitterCount;
    }

    public void addJitterCount(long delta) {
        this.jitterCount += delta;
    }

    public long getJitterTotal() {
        return jitterTotal;
    }

    public void setJitterTotal(long jitterTotal) {
        this.jitterTotal = jitterTotal;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public void setLastSampleTime(long lastSampleTime) {
        this.lastSampleTime = lastSampleTime;
    }

    public void addLastSampleTime(long delta) {
        this.lastSampleTime += delta;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void addLastUpdateTime(long delta) {
        this.lastUpdateTime += delta;
    }

    public long getLatency() {
        return latency;
    }

    public void addLatency(long delta) {
        this.latency += delta;
    }

    public void setLatencyTotal(long latencyTotal) {
        this.latencyTotal = latencyTotal;
    }

    public void addLossCount(long delta) {
        this.lossCount += delta;
    }

    public long getLostBytes() {
        return lostBytes;
    }

    public void setLostBytes(long lostBytes) {
        this.lostBytes = lostBytes;
    }

    public void addLostBytes(long delta) {
        this.lostBytes += delta;
    }

    public void setMaxLatency(long maxLatency) {
        this.maxLatency = maxLatency;
    }

    public void addMaxLatency(long delta) {
        this.maxLatency += delta;
    }

    public void setMinLatency(long minLatency) {
        this.minLatency = minLatency;
    }

    public void addMinLatency(long delta) {
        this.minLatency += delta;
    }

    public void setOtherBytes(long otherBytes) {
        this.otherBytes = otherBytes;
    }

    public void addOtherBytes(long delta) {
        this.otherBytes += delta;
    }

    public long getPackets() {
        return packets;
    }

    public void setPackets(long packets) {
        this.packets = packets;
    }

    public void addPackets(long delta) {
        this.packets += delta;
    }

    public long getPauseMillis() {
        return pauseMillis;
    }

    public void addPauseMillis(long delta) {
        this.pauseMillis += delta;
    }

    public long getPeakLatency() {
        return peakLatency;
    }

    public void setPeakLatency(long peakLatency) {
        this.peakLatency = peakLatency;
    }

    public long getPeakRate() {
        return peakRate;
    }

    public void setPeakRate(long peakRate) {
        this.peakRate = peakRate;
    }

    public long getPeakUsage() {
        return peakUsage;
    }

    public void addPeakUsage(long delta) {
        this.peakUsage += delta;
    }

    public void addPendingBytes(long delta) {
        this.pendingBytes += delta;
    }

    public void addReconnects(long delta) {
        this.reconnects += delta;
    }

    public long getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(long retryCount) {
        this.retryCount = retryCount;
    }

    public void addRetryCount(long delta) {
        this.retryCount += delta;
    }

    public long getRttTotal() {
        return rttTotal;
    }

    public void setRttTotal(long rttTotal) {
        this.rttTotal = rttTotal;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void addRxBytes(long delta) {
        this.rxBytes += delta;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public long getSentBytes() {
        return sentBytes;
    }

    public void addSentBytes(long delta) {
        this.sentBytes += delta;
    }

    public void addSentPackets(long delta) {
        this.sentPackets += delta;
    }

    public long getSessionCount() {
        return sessionCount;
    }

    public void setSessionCount(long sessionCount) {
        this.sessionCount = sessionCount;
    }

    public void addSessionCount(long delta) {
        this.sessionCount += delta;
    }

    public void addStallCount(long delta) {
        this.stallCount += delta;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public void addSuccessCount(long delta) {
        this.successCount += delta;
    }

    public void addTimeoutCount(long delta) {
        this.timeoutCount += delta;
    }

    public void addTotalSamples(long delta) {
        this.totalSamples += delta;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public void addTxBytes(long delta) {
        this.txBytes += delta;
    }

    public long getUploadBytes() {
        return uploadBytes;
    }

    public void addUploadBytes(long delta) {
        this.uploadBytes += delta;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public void addUptime(long delta) {
        this.uptime += delta;
    }

    public void setVpnBytes(long vpnBytes) {
        this.vpnBytes = vpnBytes;
    }

    public void addVpnBytes(long delta) {
        this.vpnBytes += delta;
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public ConnectionType getLastConnectionType() {
        return lastConnectionType;
    }

    public void setLastConnectionType(ConnectionType lastConnectionType) {
        this.lastConnectionType = lastConnectionType;
    }
}
