package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The console's answer for one statistic the agent reported: its key and whether it was stored.
 */
public class StatisticResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String statKey;
    private boolean accepted;

    public String getStatKey() {
        return statKey;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }
}
