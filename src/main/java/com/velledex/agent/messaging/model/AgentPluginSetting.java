package com.velledex.agent.messaging.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One utility task of an agentUtil task: its task type and its options (e.g.
 * PROBLEM_REPORT_OPTIONS, a JSON text).
 */
public class AgentPluginSetting {
    private String taskType;
    private Map<String, String> propertyMap = new HashMap<String, String>();

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Map<String, String> getPropertyMap() {
        return propertyMap;
    }
}
