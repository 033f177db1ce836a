package com.velledex.agent.messaging.model;

/**
 * A task the console gives an agent (in an AgentMessage's task list); the task enum names its kind,
 * e.g. "agentUtil".
 */
public class AgentTask {
    private String taskEnum;
    private long transactionId;

    public String getTaskEnum() {
        return taskEnum;
    }

    public void setTaskEnum(String taskEnum) {
        this.taskEnum = taskEnum;
    }

    /** Identifies the task in the result the agent sends back. */
    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }
}
