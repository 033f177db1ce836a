package app.stats3;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.MessageException;
import com.velledex.agent.messaging.model.CommonControlMessage;
import com.velledex.agent.messaging.model.MoboManagerResult;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

import api.ManagementConsole;
import app.core.ControlMessageFactory;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TextUtils2;

/**
 * The tasks the management-console thread (ManagementConsoleManager) runs each round. An agent
 * the console has not named yet (no MMC_AGENT_GUID, or cleared to register again) first checks in
 * (bootstrapCheckin) and keeps the agentGuid and agentOid the console answers with. The usage
 * task takes the account usage collected since the last round (AccountUsageCollector), sends it to
 * the console as a "mobo" agent message (a MoboManagerResult written as XML by the Serializer)
 * and reads the console's MoboManagerResult back. A failed round lengthens the wait before the
 * next (RemReportContext.getSleepTime), a successful one resets it.
 */
public class MmcTasks {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(MmcTasks.class.getSimpleName());

    public static final String TASK_POST_USAGE = "postUsage";

    public final AccountUsageCollector usageCollector;
    public final ControlMessageFactory controlMessageFactory;
    public final SerializerProvider serializerProvider;
    public final PreferenceApi prefs;
    public volatile UsageResult lastUsageResult;
    private UsageBatch pendingBatch;
    private Map pendingStats;

    public MmcTasks(AccountUsageCollector usageCollector, ControlMessageFactory controlMessageFactory,
            SerializerProvider serializerProvider, PreferenceApi prefs) {
        this.usageCollector = usageCollector;
        this.controlMessageFactory = controlMessageFactory;
        this.serializerProvider = serializerProvider;
        this.prefs = prefs;
    }

    public static String[] getTaskNames() {
        return new String[]{TASK_POST_USAGE};
    }

    /**
     * One round: marks the console busy, registers the agent if it has no id yet, posts the usage,
     * counts the round as failed when the console could not be reached or answered wrongly. A
     * requested stop ends the thread's work.
     */
    public RemReportContext runTasks(RemReportContext runState, ManagementConsole console) {
        if (runState.isStopRequested()) {
            runState.setStopped(true);
            return runState;
        }
        if (console != null) {
            console.setBusy(true);
        }
        try {
            register();
            lastUsageResult = postUsage(System.currentTimeMillis());
            runState.setConsecutiveFailures(0);
        } catch (IOException | MessageException | TimeoutException | RuntimeException e) {
            runState.setConsecutiveFailures(runState.getConsecutiveFailures() + 1);
            logger.warn("MMC round failed ({} in a row): {}", runState.getConsecutiveFailures(), e.toString());
        } finally {
            runState.setLastRunTime(System.currentTimeMillis());
            if (console != null) {
                console.setBusy(false);
            }
        }
        return runState;
    }

    /**
     * Checks in with the console when the agent has no GUID yet: the answer's agentGuid header
     * (AgentResponseHeader.AGENT_GUID) becomes MMC_AGENT_GUID, its agentOid the AOID. Returns whether
     * the agent registered now.
     */
    public boolean register() throws IOException, MessageException, TimeoutException {
        if (!TextUtils2.isEmpty2(prefs.getString(PrefKey.MMC_AGENT_GUID))) {
            return false;
        }
        Map headers = new LinkedHashMap();
        headers.put(AgentRequestHeader.OWNER_GUID.getToken(), String.valueOf(prefs.getString(PrefKey.MMC_OWNER_GUID)));
        headers.put(AgentRequestHeader.DEVICE_GUID.getToken(), String.valueOf(prefs.getString(PrefKey.DEVICE_GUID)));
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(),
                String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion()));
        CommonControlMessage response = controlMessageFactory.buildMessageNow(AgentControlMessage.METHOD_BOOTSTRAP_CHECKIN,
                prefs.getString(PrefKey.MMC_ADDRESS), headers, null, true, new AgentControlMessage(), prefs);
        String agentGuid = response.getAgentGuid();
        if (TextUtils2.isEmpty2(agentGuid)) {
            throw new MessageException("The console named no agent: " + response);
        }
        prefs.putString(PrefKey.MMC_AGENT_GUID, agentGuid);
        if (response.getAgentOid() > 0) {
            prefs.putLong(PrefKey.AOID, response.getAgentOid());
        }
        logger.warn("MMC registered agent {} ({})", agentGuid, response.getAgentOid());
        return true;
    }

    /**
     * Sends the usage collected since the last call, or the batch an earlier call could not send;
     * null when there was none. The console's
     * answer, when it has content, is read back as a MoboManagerResult.
     */
    public UsageResult postUsage(long dateTimeMillis) throws IOException, MessageException, TimeoutException {
        UsageBatch batch = pendingBatch;
        Map allStats = pendingStats;
        if (batch == null) {
            batch = new UsageBatch();
            allStats = new HashMap();
            usageCollector.flush(batch, allStats, dateTimeMillis);
            if (batch.getUsageMap().isEmpty()) {
                return null;
            }
        }

        MoboManagerResult message = new MoboManagerResult();
        message.setAgentGuid(prefs.getString(PrefKey.MMC_AGENT_GUID));
        message.setServerDateTimeMillis(dateTimeMillis);
        message.setAccountUsageResultMap(allStats);
        Serializer serializer = serializerProvider.getSerializer();
        byte[] payload = serializer.toXml(message).getBytes(StandardCharsets.UTF_8);

        Map headers = new LinkedHashMap();
        headers.put(AgentRequestHeader.AGENT_GUID.getToken(), String.valueOf(prefs.getString(PrefKey.MMC_AGENT_GUID)));
        headers.put(AgentRequestHeader.OWNER_GUID.getToken(), String.valueOf(prefs.getString(PrefKey.MMC_OWNER_GUID)));
        headers.put(AgentRequestHeader.AGENT_VERSION.getToken(),
                String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion()));
        headers.put(AgentRequestHeader.CONTENT_TYPE.getToken(), AgentControlMessage.CONTENT_TYPE_TEXT_XML);
        headers.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(payload.length));

        pendingBatch = batch;
        pendingStats = allStats;
        CommonControlMessage response = controlMessageFactory.buildMessageNow(message.getMessageType(),
                prefs.getString(PrefKey.MMC_ADDRESS), headers, payload, true, new AgentControlMessage(), prefs);
        pendingBatch = null;
        pendingStats = null;
        MoboManagerResult result = null;
        if (response.getContentText() != null && !response.getContentText().isEmpty()) {
            result = (MoboManagerResult) serializer.fromXml(response.getContentText());
        }
        return new UsageResult(batch, result);
    }
}
