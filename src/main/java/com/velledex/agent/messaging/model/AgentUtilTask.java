package com.velledex.agent.messaging.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An "agentUtil" task: a list of plugin settings, each naming a utility task (such as
 * REQUEST_PROBLEM_REPORT) and its options.
 */
public class AgentUtilTask extends AgentTask {
    private List<AgentPluginSetting> agentPluginSettingList = new ArrayList<AgentPluginSetting>();

    public AgentUtilTask() {
        setTaskEnum("agentUtil");
    }

    public List<AgentPluginSetting> getAgentPluginSettingList() {
        return agentPluginSettingList;
    }
}
