package com.velledex.utilities;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.config.MoboConfigInstance;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.stats3.Serializer;
import managers.PreferencesManager;
import objectstore.ObjectStoreManager2;

/**
 * The agent side of the console's task exchange: the request headers that identify the agent, and
 * posting a task's result back to the console.
 */
public final class AgentMessaging {
    private AgentMessaging() {
    }

    /** Headers naming the agent and its console protocol version. */
    public static Map createHeaders(String agentGuid) {
        Map headers = new LinkedHashMap();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(),
                String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion()));
        return headers;
    }

    /**
     * Posts the task result (as XML) to the console at mmcAddress. A failure is logged: the console
     * asks again for a task that did not report.
     */
    public static void sendTaskResult(ObjectStoreManager2 pluginContext, PreferencesManager preferencesManager,
                                      PreferenceApi prefs, AgentUtilTaskResult result, String agentGuid, String mmcAddress,
                                      Logger logger, Serializer serializer, AgentControlMessage request) {
        try {
            byte[] payload = serializer.toXml(result).getBytes(StandardCharsets.UTF_8);
            Map headers = createHeaders(agentGuid);
            headers.put(AgentRequestHeader.OWNER_GUID.getToken(), String.valueOf(prefs.getString(PrefKey.MMC_OWNER_GUID)));
            headers.put(AgentRequestHeader.CONTENT_TYPE.getToken(), AgentControlMessage.CONTENT_TYPE_TEXT_XML);
            headers.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(payload.length));
            ControlMessageFactory.createMessage(result.getMessageType(), mmcAddress, headers, payload, true, request, prefs);
            logger.info("Task result sent: {}", result.getTaskType());
        } catch (Exception e) {
            logger.warn("Unable to send task result {}: {}", result.getTaskType(), e.getMessage());
        }
    }
}
