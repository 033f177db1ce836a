/*
 * Holds one set of connection statistics as mutable public fields, with a getter and setter for
 * each and add methods that accumulate deltas into some of the counters. Nothing is derived:
 * totals, durations, quotas and rates are never computed from one another, and each field changes
 * only through its own setter, its own add method or direct field access. A new instance has every
 * numeric field at zero, every boolean false and every reference null, so callers fill it in step
 * by step. No method locks, so an instance updated from several threads needs outside
 * synchronization.
 */
package app.netstats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

public class ConnectionStats {


    /**
     * The String accessors pass values through unchanged, with no trimming and no null check, so a
     * null argument is stored and later returned as null.
     */
    public String getApnName() {
        return apnName;
    }

    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * carrierName is kept apart from the integer carrierType; setting one never updates the other.
     */
    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * deviceId is stored exactly as the caller gives it; this class neither validates nor
     * normalizes it.
     */
    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /**
     * connectionType and connType are two separate fields of the same type. Setting one leaves the
     * other unchanged, so a writer must use the pair its reader calls.
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * getConnType reads the connType field, not connectionType, so the two getters can return
     * different values, or null, independently.
     */
    public ConnectionType getConnType() {
        return connType;
    }

    public void setConnType(ConnectionType connType) {
        this.connType = connType;
    }

    /**
     * metered and roaming are plain booleans that start false and are never inferred from the
     * connection type or carrier fields.
     */
    public boolean isMetered() {
        return metered;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }

    public boolean isRoaming() {
        return roaming;
    }

    public void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }

    /**
     * retryLimit and attemptCount are int, unlike most counters here, so their add methods wrap
     * past Integer.MAX_VALUE; for example, adding 1 to 2147483647 yields -2147483648.
     */
    public int getRetryLimit() {
        return retryLimit;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
    }

    /**
     * networkType, subtype and carrierType are stored as given, with no range check; the class
     * attaches no meaning to any particular value.
     */
    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public int getCarrierType() {
        return carrierType;
    }

    public void setCarrierType(int carrierType) {
        this.carrierType = carrierType;
    }

    /**
     * statusCode and errorCode are single int values replaced on each set, while errorCount is a
     * separate long that can also be accumulated through addErrorCount.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * mode, priority and state accept any int; none of these setters rejects a negative value.
     */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
		this.mode = mode;
	}

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
		this.priority = priority;
	}

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * readCount can be replaced here or increased through addReadCount; calling set after several
     * adds discards the accumulated total.
     */
    public long getReadCount() {
        return readCount;
    }

    public void setReadCount(long readCount) {
        this.readCount = readCount;
    }

    public long getWriteCount() {
        return writeCount;
    }

    public void setWriteCount(long writeCount) {
        this.writeCount = writeCount;
    }

    public long getWriteBytes() {
        return writeBytes;
    }

    public void setWriteBytes(long writeBytes) {
        this.writeBytes = writeBytes;
    }

    /**
     * addMaxDelay adds its delta instead of comparing values. When only the add method is used,
     * maxDelay holds a running sum: deltas of 30 and then 50 give 80, not 50.
     */
    public long getMaxDelay() {
        return maxDelay;
    }

    public void setMaxDelay(long maxDelay) {
        this.maxDelay = maxDelay;
    }

    public long getPollInterval() {
        return pollInterval;
    }

    public void setPollInterval(long pollInterval) {
        this.pollInterval = pollInterval;
    }

    /**
     * The time fields (activeTime, elapsedTime, cacheTime, dataTime and the others) carry no unit
     * in code. Their add methods simply sum, so every delta must use the same unit as the stored
     * value.
     */
    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public long getDataTime() {
        return dataTime;
    }

    public void setDataTime(long dataTime) {
        this.dataTime = dataTime;
    }

    public long getDeadlineTime() {
        return deadlineTime;
    }

    public void setDeadlineTime(long deadlineTime) {
        this.deadlineTime = deadlineTime;
    }

    public long getFlushTime() {
        return flushTime;
    }

    public void setFlushTime(long flushTime) {
        this.flushTime = flushTime;
    }

    public long getBackoffTime() {
        return backoffTime;
    }

    public void setBackoffTime(long backoffTime) {
        this.backoffTime = backoffTime;
    }

    public long getRetryBytes() {
        return retryBytes;
    }

    public void setRetryBytes(long retryBytes) {
        this.retryBytes = retryBytes;
    }

    /**
     * wifiBytesSent, mobileBytesSent, wifiBytesReceived and mobileBytesReceived are four
     * independent counters. Neither they nor sessionBytesSent and sessionBytesReceived are summed
     * into any total by this class.
     */
    public long getWifiBytesSent() {
        return wifiBytesSent;
    }

    public void setWifiBytesSent(long wifiBytesSent) {
        this.wifiBytesSent = wifiBytesSent;
    }

    public long getMobileBytesSent() {
        return mobileBytesSent;
    }

    public void setMobileBytesSent(long mobileBytesSent) {
        this.mobileBytesSent = mobileBytesSent;
    }

    public long getWifiBytesReceived() {
        return wifiBytesReceived;
    }

    public void setWifiBytesReceived(long wifiBytesReceived) {
        this.wifiBytesReceived = wifiBytesReceived;
    }

    public long getMobileBytesReceived() {
        return mobileBytesReceived;
    }

    public void setMobileBytesReceived(long mobileBytesReceived) {
        this.mobileBytesReceived = mobileBytesReceived;
    }

    /**
     * cacheSize is a plain long; addCacheSize with a negative delta shrinks it, and nothing stops
     * it from going below zero.
     */
    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public long getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(long errorCount) {
        this.errorCount = errorCount;
    }

    public long getUploadCount() {
        return uploadCount;
    }

    public void setUploadCount(long uploadCount) {
        this.uploadCount = uploadCount;
    }

    public long getSessionBytesReceived() {
        return sessionBytesReceived;
    }

    public void setSessionBytesReceived(long sessionBytesReceived) {
        this.sessionBytesReceived = sessionBytesReceived;
    }

    public long getSessionBytesSent() {
        return sessionBytesSent;
    }

    public void setSessionBytesSent(long sessionBytesSent) {
        this.sessionBytesSent = sessionBytesSent;
    }

    public long getRxCounter() {
        return rxCounter;
    }

    public void setRxCounter(long rxCounter) {
        this.rxCounter = rxCounter;
    }

    public long getTxCounter() {
        return txCounter;
    }

    public void setTxCounter(long txCounter) {
        this.txCounter = txCounter;
    }

    public long getThrottleCount() {
        return throttleCount;
    }

    public void setThrottleCount(long throttleCount) {
        this.throttleCount = throttleCount;
    }

    /**
     * quotaRemaining, quotaUsed and quotaLimit are not linked. Raising quotaUsed by 100 through
     * addQuotaUsed leaves quotaRemaining unchanged, so a caller that wants them consistent must
     * update both.
     */
    public long getQuotaRemaining() {
        return quotaRemaining;
    }

    public void setQuotaRemaining(long quotaRemaining) {
        this.quotaRemaining = quotaRemaining;
    }

    public long getQuotaUsed() {
        return quotaUsed;
    }

    public void setQuotaUsed(long quotaUsed) {
        this.quotaUsed = quotaUsed;
    }

    public long getQuotaLimit() {
        return quotaLimit;
    }

    public void setQuotaLimit(long quotaLimit) {
        this.quotaLimit = quotaLimit;
    }

    /**
     * bytesQueued and queuedCount change independently; adding bytes does not bump the count.
     */
    public long getBytesQueued() {
        return bytesQueued;
    }

    public void setBytesQueued(long bytesQueued) {
        this.bytesQueued = bytesQueued;
    }

    public long getQueuedCount() {
        return queuedCount;
    }

    public void setQueuedCount(long queuedCount) {
        this.queuedCount = queuedCount;
    }

    public long getSignalStrength() {
        return signalStrength;
    }

    public void setSignalStrength(long signalStrength) {
        this.signalStrength = signalStrength;
    }

    /**
     * From retryCount down to recordId, each field has only a getter and a setter, with no add
     * method, so accumulating one of them means reading, adding and setting in the caller.
     */
    public long getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(long retryCount) {
        this.retryCount = retryCount;
    }

    public long getPingTime() {
        return pingTime;
    }

    public void setPingTime(long pingTime) {
        this.pingTime = pingTime;
    }

    public long getReconnectTime() {
        return reconnectTime;
    }

    public void setReconnectTime(long reconnectTime) {
        this.reconnectTime = reconnectTime;
    }

    public long getBootTime() {
        return bootTime;
    }

    public void setBootTime(long bootTime) {
        this.bootTime = bootTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * downloadCount has no add method while uploadCount has addUploadCount, so the two counters
     * are updated in different ways.
     */
    public long getDownloadCount() {
        return downloadCount;
    }

    public void setDownloadCount(long downloadCount) {
        this.downloadCount = downloadCount;
    }

    public long getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(long batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getHintTime() {
        return hintTime;
    }

    public void setHintTime(long hintTime) {
        this.hintTime = hintTime;
    }

    public long getSkippedCount() {
        return skippedCount;
    }

    public void setSkippedCount(long skippedCount) {
        this.skippedCount = skippedCount;
    }

    public long getCancelledCount() {
        return cancelledCount;
    }

    public void setCancelledCount(long cancelledCount) {
        this.cancelledCount = cancelledCount;
    }

    public long getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(long pendingCount) {
        this.pendingCount = pendingCount;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public long getPingCount() {
        return pingCount;
    }

    public void setPingCount(long pingCount) {
        this.pingCount = pingCount;
    }

    public long getTokenExpiry() {
        return tokenExpiry;
    }

    public void setTokenExpiry(long tokenExpiry) {
        this.tokenExpiry = tokenExpiry;
    }

    public long getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(long sampleCount) {
        this.sampleCount = sampleCount;
    }

    public long getAckCount() {
        return ackCount;
    }

    public void setAckCount(long ackCount) {
        this.ackCount = ackCount;
    }

    /**
     * peakRate, averageRate, minRate and maxRate are stored values only; none of them is computed
     * from sampleCount or from the byte counters.
     */
    public long getPeakRate() {
        return peakRate;
    }

    public void setPeakRate(long peakRate) {
        this.peakRate = peakRate;
    }

    public long getAverageRate() {
        return averageRate;
    }

    public void setAverageRate(long averageRate) {
        this.averageRate = averageRate;
    }

    public long getQueuedCapacity() {
        return queuedCapacity;
    }

    public void setQueuedCapacity(long queuedCapacity) {
        this.queuedCapacity = queuedCapacity;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public void setLastSampleTime(long lastSampleTime) {
        this.lastSampleTime = lastSampleTime;
    }

    /**
     * startTime, endTime and totalDuration are separate fields. Setting start to 1000 and end to
     * 4000 still leaves totalDuration at 0 until it is set explicitly.
     */
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(long lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    public long getFirstSeenTime() {
        return firstSeenTime;
    }

    public void setFirstSeenTime(long firstSeenTime) {
        this.firstSeenTime = firstSeenTime;
    }

    public long getIdleDuration() {
        return idleDuration;
    }

    public void setIdleDuration(long idleDuration) {
        this.idleDuration = idleDuration;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public long getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    }

    public long getMaxRate() {
        return maxRate;
    }

    public void setMaxRate(long maxRate) {
        this.maxRate = maxRate;
    }

    public long getLastDataTime() {
        return lastDataTime;
    }

    public void setLastDataTime(long lastDataTime) {
        this.lastDataTime = lastDataTime;
    }

    public long getMinRate() {
        return minRate;
    }

    public void setMinRate(long minRate) {
        this.minRate = minRate;
    }

    public long getLastErrorTime() {
        return lastErrorTime;
    }

    public void setLastErrorTime(long lastErrorTime) {
        this.lastErrorTime = lastErrorTime;
    }

    public long getResetTime() {
        return resetTime;
    }

    public void setResetTime(long resetTime) {
        this.resetTime = resetTime;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(long batchSize) {
		this.batchSize = batchSize;
	}

    /** Column domain_statistic.last_post_bytes_out_total (DomainStatisticDao writes it, DomainStatisticMapper reads it). */
    public long getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(long failedCount) {
        this.failedCount = failedCount;
    }

    /**
     * recordId starts at 0 from its field initializer and keeps whatever id the caller sets;
     * nothing in this class assigns ids.
     */
    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }


    /**
     * Each add method below reads one field, adds the delta and writes the result back. Starting
     * from 10, a delta of 5 gives 15 and a following delta of -3 gives 12. Long sums wrap silently
     * past Long.MAX_VALUE, and the read-add-write is not atomic.
     */
    public void addReadCount(long delta)
    {
        readCount = readCount + delta;
    }

    public void addWriteCount(long delta)
    {
        writeCount = writeCount + delta;
    }

    /**
     * writeBytes is separate from writeCount; addWriteBytes changes only the byte total.
     */
    public void addWriteBytes(long delta)
    {
        writeBytes = writeBytes + delta;
    }

    public void addMaxDelay(long delta)
    {
        maxDelay = maxDelay + delta;
    }

    public void addPollInterval(long delta)
    {
        pollInterval = pollInterval + delta;
    }

    /**
     * addActiveTime and the time accumulators after it sum their delta with no check on its sign,
     * so a negative delta lowers the stored time.
     */
    public void addActiveTime(long delta)
    {
        activeTime = activeTime + delta;
    }

    public void addElapsedTime(long delta)
    {
        elapsedTime = elapsedTime + delta;
    }

    public void addCacheTime(long delta)
    {
        cacheTime = cacheTime + delta;
    }

    public void addDataTime(long delta)
    {
        dataTime = dataTime + delta;
    }

    public void addDeadlineTime(long delta)
    {
        deadlineTime = deadlineTime + delta;
    }

    public void addFlushTime(long delta)
    {
        flushTime = flushTime + delta;
    }

    public void addBackoffTime(long delta)
    {
        backoffTime = backoffTime + delta;
    }

    public void addRetryBytes(long delta)
    {
        retryBytes = retryBytes + delta;
    }

    /**
     * Each of the four wifi and mobile add methods touches only its own field; for example,
     * addWifiBytesSent(200) leaves mobileBytesSent and sessionBytesSent as they were.
     */
    public void addWifiBytesSent(long delta)
    {
        wifiBytesSent = wifiBytesSent + delta;
    }

    public void addMobileBytesSent(long delta)
    {
        mobileBytesSent = mobileBytesSent + delta;
    }

    public void addWifiBytesReceived(long delta)
    {
        wifiBytesReceived = wifiBytesReceived + delta;
    }

    public void addMobileBytesReceived(long delta)
    {
        mobileBytesReceived = mobileBytesReceived + delta;
    }

    public void addCacheSize(long delta)
    {
        cacheSize = cacheSize + delta;
    }

    public void addErrorCount(long delta)
    {
        errorCount = errorCount + delta;
    }

    public void addUploadCount(long delta)
    {
        uploadCount = uploadCount + delta;
    }

    /**
     * sessionBytesReceived and sessionBytesSent accumulate separately from the wifi and mobile
     * counters above.
     */
    public void addSessionBytesReceived(long delta)
    {
        sessionBytesReceived = sessionBytesReceived + delta;
    }

    public void addSessionBytesSent(long delta)
    {
        sessionBytesSent = sessionBytesSent + delta;
    }

    /**
     * rxCounter and txCounter are independent running sums that neither method links to the other.
     */
    public void addRxCounter(long delta)
    {
        rxCounter = rxCounter + delta;
    }

    public void addTxCounter(long delta)
    {
        txCounter = txCounter + delta;
    }

    public void addThrottleCount(long delta) {
    	throttleCount = throttleCount + delta;
    }

    /**
     * addRetryLimit and addAttemptCount take int deltas because their fields are int, so they
     * overflow at the int range, not the long range.
     */
    public void addRetryLimit(int delta) {
        retryLimit = retryLimit + delta;
    }

    /**
     * Each quota add method changes only its own field, so the three quota values can drift apart
     * unless the caller keeps them in step.
     */
    public void addQuotaRemaining(long delta)
    {
        quotaRemaining = quotaRemaining + delta;
    }

    public void addQuotaUsed(long delta)
    {
        quotaUsed = quotaUsed + delta;
    }

    public void addQuotaLimit(long delta)
    {
        quotaLimit = quotaLimit + delta;
    }

    public void addAttemptCount(int delta)
    {
        attemptCount = attemptCount + delta;
    }

    public void addBytesQueued(long delta)
    {
        bytesQueued = bytesQueued + delta;
    }

    public void addQueuedCount(long delta)
    {
        queuedCount = queuedCount + delta;
    }

    /**
     * addSignalStrength sums deltas like the counters do, so repeated calls accumulate instead of
     * keeping the latest reading; setSignalStrength replaces the value.
     */
    public void addSignalStrength(long delta)
    {
        signalStrength = signalStrength + delta;
    }


    /**
     * One logger per class, shared by every instance and named after the class's fully qualified
     * name.
     */
    public static final Logger LOG = MoboLogger.INSTANCE
            .getLogger(ConnectionStats.class.getName());

    /**
     * Leaves every field at its default value: 0, false or null.
     */
    public ConnectionStats() {
        
    }
    
    public String accountName;

    /**
     * connectionType is what getConnectionType reads; connType further down is a different field
     * with its own accessors.
     */
    public ConnectionType connectionType;
    
    /**
     * Starts at 0 explicitly, which is the same as the Java default.
     */
    public long recordId = 0;
    
    public int mode;

    public int statusCode;

    public int retryLimit;

    public long startTime;

    public long endTime;
    
    public long totalDuration;

    public long readCount;

    public long writeCount;

    public long rxCounter;

    public long txCounter;

    public long batchSize;

    public int priority;

    public int attemptCount;

    public long elapsedTime;

    public long bytesQueued;

    public long queuedCount;

    public long retryCount;

    public int state;

    public int errorCode;

    public long hintTime;

    public long ackCount;

    public long fileSize;
    
    public long activeTime;
    
    public long syncTime;
    
    public long idleDuration;
    
    public long lastActivityTime;
    
    public long lastDataTime;
    
    public long dataTime;
    
    public long writeBytes;

    public long quotaLimit;

    public long quotaUsed;

    public long quotaRemaining;
    
    public long throttleCount;
    
    public long pollInterval;

    public long pendingCount;

    public long deadlineTime;

    public long expiryTime;

    public long tokenExpiry;

    public long lastSampleTime;

    public long flushTime;

    public long bootTime;

    public long successCount;

    public long cacheTime;

    public long skippedCount;

    public long cancelledCount;

    /**
     * Separate from connectionType above: both have type ConnectionType, but this class never
     * copies one into the other.
     */
    public ConnectionType connType;

    public int carrierType;

    public String carrierName;

    public int networkType;

    public int subtype;

    public long sessionBytesSent;

    public long sessionBytesReceived;

    public long uploadCount;

    public long downloadCount;

    public long batteryLevel;

    public long pingCount;

    public long pingTime;

    public long reconnectTime;

    public long maxDelay;

    public String deviceId;

    public long cacheSize;

    public String hostName;

    public String ssid;

    public String apnName;

    public String proxyHost;

    public String userAgent;

    public String interfaceName;

    public long errorCount;

    public long backoffTime;

    public long lastErrorTime;

    public long peakRate;

    public long averageRate;

    public long queuedCapacity;

    public long lastSeenTime;

    public long firstSeenTime;

    public long signalStrength;

    public long resetTime;

    public long minRate;

    public long maxRate;

    /**
     * metered and roaming stay false until their setters run.
     */
    public boolean metered;

    public boolean roaming;

    public long wifiBytesSent;

    public long wifiBytesReceived;

    public long mobileBytesSent;

    public long mobileBytesReceived;

    public long retryBytes;

    public long sampleCount;

    public long failedCount;

}
