package app.stats2;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import session.SessionInfo;

/**
 * Running totals over accumulated sessions; all fields only grow, and counts are ints that can
 * overflow on very large inputs.
 */
public class StatAggregate {
    
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(StatAggregate.class.getName());
    public long requestBytes = 0;
    public long responseBytes = 0;
    public long downloadBytes = 0;
    public long uploadBytes = 0;
    public int count = 0;
    public int completedCount = 0;
    public int timedCount = 0;
    public long totalDuration = 0;
    public int nonEmptyCount = 0;
    public long bytesRead = 0;
    public long bytesWritten = 0;
    public long maxBytes = 0;
    public long rawBytes = 0;
    public long dataBytes = 0;
    public long headerBytes = 0;
    public long cachedBytes = 0;
    public long networkBytes = 0;
    public int mobileCount = 0;
    public int retryCount = 0;
    public int throttledCount = 0;
    public int signalLevelSum = 0;
    public long bondSum = 0;
    public int bondModeSum = 0;
    public long videoBytes = 0;
    public long throttleSum = 0;
    public int restartCount = 0;
    public int cacheableCount = 0;
    public int protectionSum = 0;
    public int tunnelledCount = 0;
    public int domainCachedCount = 0;
    public int refererCount = 0;

    public StatAggregate() {

    }

    public int getSignalLevelSum() {
        return this.signalLevelSum;
    }

    public long getVideoBytes() {
        return this.videoBytes;
    }

    public long getThrottleSum() {
        return this.throttleSum;
    }

    public long getBondSum() {
        return this.bondSum;
    }

    public long getNetworkBytes() {
        return this.networkBytes;
    }

    public void accumulate(SessionInfo sessionInfo) {
        this.requestBytes += sessionInfo.getRxPackets();
        this.responseBytes += sessionInfo.getTxPackets();
        this.downloadBytes += sessionInfo.getRxBytes();
        this.uploadBytes += sessionInfo.getTxBytes();
        this.count++;
        if (sessionInfo.isCached()) {
            this.completedCount++;
        }
        if (sessionInfo.isActive()) {
            this.restartCount++;
        }
        // Counts sessions whose getTxPackets is above zero.
        if (sessionInfo.getTxPackets() > 0) {
            this.nonEmptyCount++;
        }
        if (sessionInfo.getExpireDate() != null && sessionInfo.getRenewDate() != null) {
            this.timedCount++;
            // Adds renew minus expire time; a renew date before the expire date adds a negative
            // amount.
            long tempDur = sessionInfo.getRenewDate().getTime() - sessionInfo.getExpireDate().getTime();
            this.totalDuration += tempDur;
            logger.debug("IntermediateStatisticAggregated: " + sessionInfo.getDomain() + " Duration: " + tempDur);
        }
        this.bytesRead += sessionInfo.getBytesUsed();
        this.bytesWritten += sessionInfo.getBytesLimit();
        // Adds the larger of quota and start offset, e.g. quota 500 and offset 800 adds 800.
        this.maxBytes += sessionInfo.getQuota() > sessionInfo.getStartOffset() ? sessionInfo.getQuota() : sessionInfo.getStartOffset();
        this.rawBytes += sessionInfo.getQuota();

        if (sessionInfo.isFast()) {
            this.retryCount++;
        }

        if (sessionInfo.isEncrypted()) {
            this.mobileCount++;
        }

        // Counted only when an offset is set and quota exceeds it, e.g. offset 100 and quota 300
        // counts, offset 0 never does.
        if (sessionInfo.getStartOffset() > 0 && sessionInfo.getQuota() > sessionInfo.getStartOffset()) {
            this.throttledCount++;
        }

        this.dataBytes += sessionInfo.getLatency();
        this.headerBytes += sessionInfo.getJitter();
        this.cachedBytes += sessionInfo.getLoss();
        this.networkBytes += sessionInfo.getPeak();
        this.signalLevelSum += sessionInfo.getRetries();
        this.bondSum += sessionInfo.getDelay();
        this.bondModeSum += sessionInfo.getPriority();
        this.videoBytes += sessionInfo.getSentTotal();
        this.throttleSum += sessionInfo.getTotalEnd();
        if (sessionInfo.isManual()) {
            this.cacheableCount++;
        }
        this.protectionSum += sessionInfo.getState();
        if (sessionInfo.isPaused()) {
            this.tunnelledCount++;
        }
        if (sessionInfo.isCancelled()) {
            this.domainCachedCount++;
        }
        if (sessionInfo.isVerified()) {
            this.refererCount++;
        }
    }

    public long getDataBytes() {
        return this.dataBytes;
    }

    public long getResponseBytes() {
        return this.responseBytes;
    }

    public long getRequestBytes() {
        return this.requestBytes;
    }

    public long getCachedBytes() {
        return this.cachedBytes;
    }

    public long getHeaderBytes() {
        return this.headerBytes;
    }

    public long getUploadBytes() {
        return this.uploadBytes;
    }

    public long getDownloadBytes() {
        return this.downloadBytes;
    }

    public long getRawBytes() {
        return this.rawBytes;
    }

    public int getMobileCount() {
        return this.mobileCount;
    }

    public int getThrottledCount() {
        return this.throttledCount;
    }

    public int getTunnelledCount() {
        return this.tunnelledCount;
    }

    public int getRefererCount() {
        return this.refererCount;
    }

    public int getCacheableCount() {
        return this.cacheableCount;
    }

    public int getRestartCount() {
        return this.restartCount;
    }

    public int getDomainCachedCount() {
        return this.domainCachedCount;
    }

    public long getBytesRead() {
        return this.bytesRead;
    }

    public long getBytesWritten() {
        return this.bytesWritten;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public int getProtectionSum() {
        return this.protectionSum;
    }

    /**
     * Sum of the sessions' bond modes (SessionInfo.getPriority); the aggregator writes it into the
     * request row's load-balance threshold difference.
     */
    public int getBondModeSum() {
        return this.bondModeSum;
    }

    public int getTimedCount() {
        return this.timedCount;
    }

    public long getTotalDuration() {
        return this.totalDuration;
    }

    public long getMaxBytes() {
        return this.maxBytes;
    }

    public int getCount() {
        return this.count;
    }

    public int getCompletedCount() {
        return this.completedCount;
    }

    public int getNonEmptyCount() {
        return this.nonEmptyCount;
    }
}
