package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * Bytes sent (tx) and received (rx) for one account, and when they were counted.
 */
public class AccountUsageStat implements Serializable {
    private static final long serialVersionUID = 1L;

    private long tx;
    private long rx;
    private long dateTimeMillis;

    public AccountUsageStat() {
    }

    public AccountUsageStat(long tx, long rx) {
        this.tx = tx;
        this.rx = rx;
    }

    public long getDateTimeMillis() {
        return dateTimeMillis;
    }

    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }

    @Override
    public String toString() {
        return "AccountUsageStat[tx=" + tx + ", rx=" + rx + ", dateTimeMillis=" + dateTimeMillis + "]";
    }
}
