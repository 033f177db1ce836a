/*
 * Holds one session's traffic, timing and connection details, mostly as final public fields read
 * through getters. The full constructor takes every value including the creation time, and the
 * second fills that time from the clock and delegates to it. The third builds a session with no
 * traffic, explicit expiry and renewal dates, and most figures set to zero. After construction
 * only paused, cancelled, state, bytesLimit, bytesUsed and verified can change: the first three
 * through setters, the rest by direct field access.
 */
package session;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.logging.MoboLogger;

import java.util.Date;

import app.database.tables.DomainStatisticTable;

import org.slf4j.Logger;

@SuppressWarnings("JavaDoc")
public class SessionInfo {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SessionInfo.class.getName());

    /**
     * Mutable through the setters; false, false and 0 until set.
     */
    public boolean paused;
    public boolean cancelled;
    public int state;

    public final String domain;
    public final String resource;
    public final long rxBytes;
    public final long txBytes;
    public final long rxPackets;
    public final long txPackets;
    public final String user;
    public final String host;
    public final String path;
    public final boolean secure;
    public final boolean persistent;
    public final String token;
    public final boolean forced;
    public final ConnectionType connectionType;
    public final String message;
    public final boolean active;
    public final int code;
    public final String reason;
    public final int status;
    /**
     * The full constructor stores whatever value it is given; the other two take
     * System.currentTimeMillis().
     */
    public final long createdTime;
    /**
     * Stays null unless the third constructor supplied dates.
     */
    public final Date expireDate;
    public final Date renewDate;
    public final boolean local;
    public final long startOffset;
    public final long quota;
    public final long latency;
    public final long jitter;
    public final long loss;
    public final long peak;
    public final boolean fast;
    public final boolean encrypted;
    public final int retries;
    public final long delay;
    public final int priority;
    public final int slots;
    public final long cached;
    public final long deadline;
    /**
     * Never null after construction: each constructor turns a null network into
     * ConnectionType.NONE.
     */
    public final ConnectionType network;
    public final boolean manualFlag;
    public final boolean manual;
    /**
     * The constructors fill either bytesLimit or bytesUsed from a single traffic amount, leaving
     * the other at 0.
     */
    public long bytesLimit;
    public long bytesUsed;
    public final int counter;
    public final long totalEnd;
    /**
     * Holds the ordinal of DomainStatisticTable.BondingMode, not the enum value.
     */
    public final int bondingMode;
	public boolean verified;

    /**
     * Sets expiry and renewal dates to null.
     */
	public SessionInfo( String domain, String user, String host, String path,
						String resource, long rxBytes, long txBytes, long rxPackets,
						long txPackets, boolean secure, boolean persistent,
						String token, boolean forced, ConnectionType connectionType, String message,
						boolean active, int code, String reason, int status, long createdTime, boolean local,
						long quota, long startOffset, long _quota, long _latency, long _jitter, long _loss, long _peak,
						boolean fast, boolean encryption, int _retries, long _delay, int _priority, int _slots, long _cached,
                        long totalEnd, long deadline, ConnectionType network, boolean manualFlag, int _counter, DomainStatisticTable.BondingMode bondingMode, boolean manual, boolean verified) {
        // createdTime comes from the argument here rather than from the clock.
        this.domain = domain;
        this.user = user;
        this.host = host;
        this.path = path;
        this.resource = resource;
		this.rxBytes = rxBytes;
        this.txBytes = txBytes;
		this.rxPackets = rxPackets;
		this.txPackets = txPackets;
		this.connectionType = connectionType;
        this.token = token;
		this.message = message;
		this.active = active;
		this.code = code;
		this.reason = reason;
		this.status = status;
		this.createdTime = createdTime;
		expireDate = null;
		renewDate = null;
        this.local = local;
		this.secure = secure;
		this.persistent = persistent;
		this.forced = forced;
        // forced sessions store the value as the byte limit, others as bytes used
        if (forced)
            this.bytesLimit = quota;
        else
        {
            // Example: quota 5000 with forced false gives bytesLimit 0 and bytesUsed 5000; with
            // forced true it gives bytesLimit 5000 and leaves bytesUsed at 0.
            this.bytesLimit = 0;
            this.bytesUsed = quota;
        }
        this.startOffset = startOffset;
        // The quota field comes from _quota, not from the quota parameter that fed the byte
        // counters above.
        this.quota = _quota;
		this.latency = _latency;
        this.jitter = _jitter;
        this.loss = _loss;
        this.peak = _peak;
		this.fast = fast;
		this.encrypted = encryption;
		this.retries = _retries;
		this.delay = _delay;
		this.priority = _priority;
		this.slots = _slots;
		this.cached = _cached;
        this.totalEnd = totalEnd;
        this.deadline = deadline;

		if (network == null) {
			LOG.warn("updateStats: activeNetwork is null - setting to NONE" );
			this.network = ConnectionType.NONE;
		} else {
			this.network = network;
		}
		this.manualFlag = manualFlag;
        this.counter = _counter;

        // A null mode becomes WIFI_BONDING_DISABLED before ordinal() is called, so it never throws
        // here.
        if (bondingMode == null) bondingMode = DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED;
        this.bondingMode = bondingMode.ordinal();
		this.manual = manual;
		this.verified = verified;
    }

	/**
	 * Delegates to the full constructor with createdTime set to now; its quot argument goes to the
	 * byte counters and its quota argument to the quota field.
	 */
	public SessionInfo( String domain, String user, String host, String path, String resource, long rxBytes,
			long txBytes, long rxPackets, long txPackets,boolean secure,
			boolean persistent, String token, boolean forced, ConnectionType connectionType,
			String message, boolean active, int code, String reason, int status, boolean local, long quot, long startOffset,
			long quota, long latency, long jitter, long loss, long peak, boolean fast,
            boolean encryption, int _retries, long _delay, int _priority, int _slots, long _cached, long totalEnd,
            long deadline, ConnectionType network, boolean manualFlag, int _counter, DomainStatisticTable.BondingMode bondingMode, boolean manual, boolean verified) {

        this(domain, user, host, path, resource, rxBytes, txBytes, rxPackets, txPackets, secure, persistent, token, forced,
                connectionType, message, active, code, reason, status, System.currentTimeMillis(), local, quot, startOffset, quota, latency, jitter, loss, peak,
                fast, encryption, _retries, _delay, _priority, _slots, _cached, totalEnd, deadline, network, manualFlag, _counter, bondingMode, manual, verified );
	}

	/**
	 * Builds a session with no traffic: byte and packet counts, timing figures, quota, retries,
	 * slots and totalEnd are zero, and active, local, secure, fast, encrypted and manualFlag are
	 * false. The bytes argument always lands in bytesUsed with bytesLimit 0, whatever forced is,
	 * and verified keeps its default false.
	 */
	public SessionInfo( String domain, String user, String host, String path, String resource, boolean persistent,
			String token, boolean forced, ConnectionType connectionType,
            String message, int code, String reason, int status, Date expireDate, Date renewDate, long bytes, long deadline, ConnectionType network, int _counter,
			boolean manual ) {
		this.domain = domain;
        this.user = user;
        this.host = host;
        this.path = path;
		this.resource = resource;
		this.rxBytes = 0;
		this.txBytes = 0;
		this.rxPackets = 0;
		this.txPackets = 0;
		this.connectionType = connectionType;
		this.token = token;
		this.message = message;
		this.active = false;
		this.code = code;
		this.reason = reason;
		this.status = status;
		this.createdTime = System.currentTimeMillis();
		this.expireDate = expireDate;
		this.renewDate = renewDate;
		this.local = false;
		this.secure = false;
		this.persistent = persistent;;
		this.forced = forced;
        if (0 > 0)
            this.bytesLimit = bytes;
        else
        {
            this.bytesLimit = 0;
            this.bytesUsed = bytes;
        }
        this.startOffset = 0;
		this.quota = 0;
		this.latency = 0;
        this.jitter = 0;
        this.loss = 0;
        this.peak = 0;
		this.fast = false;
		this.encrypted = false;
		this.retries = 0;
		this.delay = 0;
		this.priority = 0;
		this.slots = 0;
		this.cached = 0;
        this.totalEnd = 0;
        this.deadline = deadline;
		if (network == null) {
			LOG.warn("updateStats: activeNetwork is null - setting to NONE" );
			this.network = ConnectionType.NONE;
		} else {
			this.network = network;
		}
		this.manualFlag = false;
		this.counter = _counter;
        // Stored directly as 0 rather than taken from an enum's ordinal.
        this.bondingMode = 0;
		this.manual = manual;
	}

	public String getResource() {
		return resource;
	}

    /**
     * Returns the cached field.
     */
    public long getSentTotal() {
        return cached;
    }

    public String getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

	public int getCounter() {
		return counter;
	}

    public String getUser() {
        return user;
    }

    public String getHost() {
        return host;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getTotalEnd() {
        return totalEnd;
    }

    public long getDelay() { return delay; }

    public int getPriority() { return priority; }

	/**
	 * Reads manualFlag; the manual field is returned by isCached.
	 */
	public boolean isManual() {
		return manualFlag;
	}

    public boolean isCached() {
        return manual;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

	public boolean isVerified() { return verified; }

    public boolean isForced() {
        return forced;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public boolean isFast() {
        return fast;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * No range check; any int is stored.
     */
    public void setState( int state) {
        this.state = state;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public ConnectionType getNetwork() {
        return network;
    }

    /**
     * Returns an ordinal int, so compare it with BondingMode ordinals rather than enum values.
     */
    public int getBondingMode() {
        return bondingMode;
    }

	public long getLatency() {
		return latency;
	}

	public long getTxPackets() {
		return txPackets;
	}

	public long getRxPackets() {
		return rxPackets;
	}

	public long getLoss() {
		return loss;
	}

	public long getJitter() {
		return jitter;
	}

	public long getTxBytes() {
		return txBytes;
	}

	public long getRxBytes() {
		return rxBytes;
	}

	public long getPeak() {
		return peak;
	}

	public long getQuota() {
		return quota;
	}

	public String getMessage() {
		return message;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Holds the traffic amount for non-forced sessions and stays 0 for forced ones unless set
	 * later.
	 */
	public long getBytesUsed() {
		return bytesUsed;
	}

	/**
	 * Can be non-zero at construction only for forced sessions built by the first two
	 * constructors.
	 */
	public long getBytesLimit() {
        return bytesLimit;
    }

    public int getState() {
        return state;
    }

	public long getDeadline() {
		return deadline;
	}

	public Date getRenewDate() {
		return renewDate;
	}

	public Date getExpireDate() {
		return expireDate;
	}

    /**
     * Only domain and resource are printed, so distinct sessions may print alike.
     */
    @Override
    public String toString() {
        return "domain=" + domain+", resource="+resource;
    }

	public String getToken() {
		return token;
	}

	public int getCode() {
		return code;
	}

	public long getStartOffset() {
        return startOffset;
    }

	public int getSlots() {
		return slots;
	}

	public String getPath() {
		return path;
	}

	public int getRetries() {
		return retries;
	}
}
