/*
 * Polls the management server for a remotely requested problem report and, when one arrives,
 * builds and sends the report and posts a task result back. run calls checkProblemReport only when
 * cacheFront.shouldCheck() allows it. The check is skipped on non-WIFI links when the wifi-only
 * setting is on, when cacheFront is enabled, or when no agent guid is stored. Otherwise it sends a
 * "checkForPR" control message and parses the XML reply into an AgentMessage. Each matching plugin
 * setting is handed to runReportTask, which schedules the report work and always sends an
 * AgentUtilTaskResult from its finally block.
 */
package app.problemreport;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentTask;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.AgentMessaging;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import app.cache2.NetworkStateTracker;
import platform.AppVersion;
import app.cache3.ProblemReportService;
import app.cache3.ProblemReports;
import app.core.ControlMessageFactory;
import app.core.Labeled;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.core.TaskScheduler;
import app.core.TextUtils2;
import app.core.VersionLabels;
import app.json.JsonParser;
import app.json.Settings2;
import app.json.SettingsLookup;
import app.settings3.TaskRegistry;
import app.stats3.HttpTransport;
import app.stats3.Serializer;
import objectstore.ObjectStoreManager2;
import managers.AccountManager;
import managers.PreferencesManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * This is the consumer of an admin request to get a problem report to MMC from an AgentMessaging request.
 */
public class ProblemReportTask implements Runnable, Labeled {

    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ProblemReportTask.class.getSimpleName());
    /**
     * Static and shared by every instance and scheduled run: readOptions writes these and
     * buildReportBody reads them, so options must be applied before the body is built.
     */
    public static String adminNotes = "";
    public static String requestingUser = "";

    public final NetworkStateTracker connectionMonitor;
    public final PreferenceApi settingsStore;
    public final JsonParser optionsParser;
    public final Serializer serializer;
    public final CacheFrontState cacheFront;
    public final ProblemReportService messageSender;
    public final ProblemReporterSubmitter requestSender;

    public final ObjectStoreManager2 pluginContext;

    public ProblemReportTask(final CacheFrontState cacheFront,
                             final ObjectStoreManager2 pluginContext,
                             final NetworkStateTracker connectionMonitor,
                             final PreferenceApi settingsStore,
                             final JsonParser optionsParser,
                             final Serializer serializer,
                             final ProblemReportService messageSender,
                             final HttpTransport licenseManager,
                             final ProblemReporterSubmitter requestSender) {



        this.cacheFront = cacheFront;
        this.pluginContext = pluginContext;
        this.connectionMonitor = connectionMonitor;
        this.settingsStore = settingsStore;
        this.optionsParser = optionsParser;
        this.serializer = serializer;
        // Registered on the serializer before checkProblemReport uses it to read server XML, so
        // AgentPluginSetting's propertyMap can be filled from elements using the alias name.
        serializer.aliasField("agentPluginSettingPropertyMap", AgentPluginSetting.class, "propertyMap");

        this.messageSender = messageSender;
        this.requestSender = requestSender;

        // Registers under the same name that handlePluginSettings compares against before
        // scheduling a report.
        TaskRegistry.register("REQUEST_PROBLEM_REPORT", this);
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * These static accessors are how the anonymous Runnable in runReportTask reaches this
     * instance's collaborators through ProblemReportTask.this.
     */
    public static void applyReportOptions(ProblemReportTask instance, final Map propertyMap) {
     instance.readOptions(propertyMap);


    }

    public static ObjectStoreManager2 getPluginContext(ProblemReportTask instance) {
     return instance.pluginContext;
    }

    public static PreferenceApi getSettingsStore(ProblemReportTask instance) {
     return instance.settingsStore;
    }

    public static Serializer getSerializer(ProblemReportTask instance) {
     return instance.serializer;
    }

    public static ProblemReportService getMessageSender(ProblemReportTask instance) {
     return instance.messageSender;
    }

    /**
     * Always null, so sendReportWithDefaults always receives a null license context from
     * runReportTask.
     */
    public static HttpTransport getLicenseContext(ProblemReportTask instance) {
        // no license context is kept
        return null;
    }

    public static ProblemReporterSubmitter getRequestSender(ProblemReportTask instance) {
     return instance.requestSender;
    }

    public static String buildProblemReport(ObjectStoreManager2 pluginContext, final AccountManager accountManager, final PreferencesManager preferencesManager, final String agentGuid, final String mcog, final Logger logger, final PreferenceApi prefStore, final Serializer serializer, final ProblemReportService messageSender, final HttpTransport licenseContext, final ProblemReporterSubmitter requestSender) {

        return buildAndSendReport(pluginContext, accountManager, preferencesManager, agentGuid, mcog, logger, prefStore, serializer, messageSender, licenseContext, requestSender);
    }

    /**
     * Writes systeminfo.xml into sysLogDir. An IOException is only logged, so report sending
     * continues without the file.
     */
    public static void writeSystemInfo(final String sysLogDir, final String agentGuid, final String mcog, final Logger logger, final Serializer serializer) {
        MoboSystemInfo sysInfo = collectSystemInfo(agentGuid, mcog, logger);
        final String xml = serializer.toXml(sysInfo);
        File sysInfoFile = new File(sysLogDir, "systeminfo.xml");
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(sysInfoFile, xml, "UTF-8");
        } catch (IOException e) {
            logger.warn("Unable to write system info to: " + sysInfoFile);
        }
    }

    /**
     * Example: requestingUser "Administrator" with blank adminNotes gives "This problem report was
     * remotely requested by Administrator.\n\nCreated on: " followed by the current Date in the
     * default time zone.
     */
    public static String buildReportBody() {
        final StringBuilder sb = new StringBuilder();
            sb.append("This problem report was remotely requested by " + requestingUser + ".\n");
        sb.append("\n");
        if(! org.apache.commons.lang3.StringUtils.isBlank(adminNotes)){
            sb.append(adminNotes);
            sb.append("\n");
        }
        sb.append("Created on: " + new Date().toString());
        String desScr = sb.toString();

        return desScr;
    }

    /**
     * Null or empty MMC_OWNER_GUID falls back to the configured default owner guid; an error is
     * logged each time that happens.
     */
    private String getOwnerGuid() {
        String mcog = settingsStore.getStringPref(PrefKey.MMC_OWNER_GUID);
        if (mcog == null || mcog.length() == 0) {
            logger.error("No MCOG found - Using Exampleco default owner guid.");
            mcog = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
        }
        return mcog;
    }

    /**
     * Preferences are left null, ODB size is 0 and license info is an empty map. The login user
     * name is filled in only when the global config allows collecting it.
     */
    public static MoboSystemInfo collectSystemInfo(final String agentGuid, final String mcog, final Logger logger) {
        MoboSystemInfo sysInfo = new MoboSystemInfo();
        sysInfo.setClientVersion(AppVersion.current().toString());
        sysInfo.setLicenseInfo(new HashMap<String, String>());
        sysInfo.setAgentGuid(agentGuid);
        sysInfo.setOwnerGuid(mcog);
        sysInfo.setPreferences(null);
        sysInfo.setOdbSize(0L);
        sysInfo.setIeVersion(VersionLabels.getIeVersionLabel());
        sysInfo.setOfficeVersion(VersionLabels.getOfficeVersionLabel());
        sysInfo.setJavaVersion(System.getProperty("java.version"));
        sysInfo.setOsName(System.getProperty("os.name"));
        sysInfo.setOsArch(System.getProperty("os.arch"));
        sysInfo.setOsVersion((System.getProperty("os.version")));

        if(MoboConfigInstance.get().getGlobal().isCollectUsername()){
            sysInfo.setLoginUserName(System.getProperty("user.name"));
        }
        return sysInfo;
    }

    /**
     * The system info file is written before sending, and only when posting system info to MMC is
     * enabled. The method always returns null, so the task result's result data is null even on
     * success.
     */
    public static String buildAndSendReport(ObjectStoreManager2 pluginContext, final AccountManager accountManager, final PreferencesManager preferencesManager, final String agentGuid, final String mcog, final Logger logger, final PreferenceApi prefStore, final Serializer serializer, final ProblemReportService messageSender, final HttpTransport licenseContext, final ProblemReporterSubmitter requestSender) {

        if(MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()){
            writeSystemInfo(MoboPaths.getLogsPath(), agentGuid, mcog, logger, serializer);
        }

        // agentGuid and mcog are concatenated as given, so a null value appears as "null" in the
        // subject.
        final String subjectLine = "MMC problem report for client " + agentGuid + " of owner " + mcog;
        ProblemReports.sendReportWithDefaults(subjectLine, buildReportBody(), prefStore, pluginContext, messageSender, licenseContext, requestSender, true);
        return null;
    }

    @Override
    public String getLabel() {
        return "ProblemReportCheck";
    }

    /**
     * Reads the JSON string under "PROBLEM_REPORT_OPTIONS". A missing or blank value resets
     * adminNotes to "" and requestingUser to "Administrator". Inside the JSON, a missing key uses
     * the same defaults. A non-String value fails the cast and a null map throws, and
     * runReportTask records either RuntimeException as MISCONFIGURED.
     */
    public final void readOptions(final Map options) {
        final String jsonStr = (String) options.get("PROBLEM_REPORT_OPTIONS");
        if (!org.apache.commons.lang3.StringUtils.isBlank(jsonStr)) {
            Settings2 glopts = optionsParser.parse(jsonStr);
            adminNotes = SettingsLookup.getString(glopts, "adminNotes", "");
            requestingUser = SettingsLookup.getString(glopts, "requestingUser", "Administrator");
        }
        else{
            adminNotes = "";
            requestingUser = "Administrator";
        }
    }

    public final void checkProblemReport() {

        final PreferenceApi prefStore = settingsStore;
        // This check sits outside the try below, so whatever it throws is not caught by the
        // Throwable handler and leaves run.
        Preconditions2.checkState(!TextUtils2.isEmpty2(prefStore.getStringPref(PrefKey.MMC_ADDRESS)));

        // With the wifi-only setting on, any connection type other than WIFI ends the check before
        // contacting the server.
        if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly()) {
            final ConnectionType connectionType = connectionMonitor.getConnectionType();
            if (connectionType != ConnectionType.WIFI) {
                logger.debug("Skipping Problem Report check, ConnectionType=" + connectionType);
                return;
            }
        }

        if (cacheFront.isEnabled()) {
            logger.debug("Skipping Problem Report check, CacheFront is enabled");
            return;
        }

        // Used only in the final error log, to show whether a report task had been reached before
        // the failure.
        Boolean hasTask = false;
        try {

            logger.debug("Check with MMC for Problem Report request");

            final String agentGuid = prefStore.getStringPref(PrefKey.MMC_AGENT_GUID);
            // Without a stored agent guid the check returns quietly, with no request and no log.
            if (agentGuid == null || agentGuid.isEmpty()) {
                return;
            }

            Map headers = AgentMessaging.createHeaders(agentGuid);

            String effectiveMcog = getOwnerGuid();

            headers.put(AgentRequestHeader.OWNER_GUID.getToken(), effectiveMcog);
            headers.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
            final AgentControlMessage initialRequest = new AgentControlMessage();
            final AgentControlMessage response = (AgentControlMessage)
                    ControlMessageFactory.createMessage("checkForPR", prefStore.getStringPref(PrefKey.MMC_ADDRESS), headers, null, true, initialRequest, settingsStore);
            // A missing, empty or non-"200" code is turned into a RuntimeException, which the
            // Throwable handler below only logs.
            final String responseCode = response.getResponseCode();
            if (responseCode == null || responseCode.equals(""))
                throw new RuntimeException("Missing response code.");
            if (!responseCode.equals("200"))
                throw new RuntimeException("Exception on server side, error code: " + responseCode);
            // Replies with any other content type are ignored without logging. A null content type
            // throws NullPointerException here, which is then caught and logged.
            if (response.getContentType().equals("text/xml")) {

                logger.trace("Got agent msg: len=" + response.getContentLength());
                final AgentMessage agentMessage = (AgentMessage) serializer.fromXml(response.getContentText());

                if (logger.isDebugEnabled() && agentMessage.getAgentTaskList() != null)
                    logger.debug("Got agent tasks: " + agentMessage.getAgentTaskList().size());

                // The server-side error object is itself a Throwable and is rethrown into the same
                // handler.
                if (agentMessage.getError() != null)
                    throw agentMessage.getError();

                if (agentMessage.getAgentTaskList() != null) {
                    for (int i = 0; i < agentMessage.getAgentTaskList().size(); i++) {

                        // A null entry reaches this branch and is logged and skipped, so later
                        // tasks in the message are still handled.
                        if (agentMessage.getAgentTaskList().get(i) == null)
                            logger.warn("doProblemReportCheck: invalid agent task type: null");
                        else {
                            final AgentTask agentTask = (AgentTask) agentMessage.getAgentTaskList().get(i);
                            // Only "agentUtil" tasks are looked at; other task enums are skipped
                            // silently.
                            if ("agentUtil".equals(agentTask.getTaskEnum())) {
                                final String confirmAgentGuid = response.getAgentGuid();
                                // Overwritten by each agentUtil task, so it reflects only the last
                                // such task in the list.
                                hasTask = handlePluginSettings((AgentUtilTask) agentTask, confirmAgentGuid, effectiveMcog);
                            }
                        }
                    }
                }
            }


        } catch (Throwable e) {
            logger.error("Error sending PR: sent={} {}", hasTask, e.getMessage());
        }
    }

    /**
     * Returns true if any setting in this task named the registered problem report task. Each
     * matching setting schedules its own separate run. A non-AgentPluginSetting entry is logged
     * and skipped. A null entry fails instanceof, then getClass() throws, and the exception ends
     * the loop and reaches checkProblemReport's handler.
     */
    public final boolean handlePluginSettings(AgentUtilTask agentUtilTask, final String confirmAgentGuid, final String effectiveMcog) {
        Boolean hasTask = false;
        List<?> pluginTaskList = agentUtilTask.getAgentPluginSettingList();
        if (pluginTaskList == null)
            pluginTaskList = new ArrayList<>();

        for (int j = 0; j < pluginTaskList.size(); j++) {
            if (!(pluginTaskList.get(j) instanceof AgentPluginSetting)) {
                logger.error("Unrecognized AgentPluginSetting type: " + pluginTaskList.get(j).getClass().getName());
            } else {
                AgentPluginSetting setting = (AgentPluginSetting) pluginTaskList.get(j);
                final String taskType = setting.getTaskType();
                // Looked up by the setting's task type; the scheduled work depends on the
                // registered entry's name, not on the type string itself.
                TaskRegistry registration = (TaskRegistry) TaskRegistry.REGISTRY.get(taskType);
                if (registration == null) {
                    logger.info("Unrecognized task type: " + taskType);
                } else {
                    logger.debug("Agent task: " + registration.getName());
                    if (registration.getName().equals("REQUEST_PROBLEM_REPORT")) {
                        hasTask = true;
                        runReportTask(taskType, agentUtilTask, registration, setting, confirmAgentGuid, effectiveMcog);
                    }
                }

            }
        }
        return hasTask;
    }


    @Override
    public void run() {

        if (cacheFront.shouldCheck()) {
            checkProblemReport();
        }
    }

    public final void runReportTask(final String taskType, final AgentUtilTask agentUtilTask,
                               final TaskRegistry registration, AgentPluginSetting setting,
                               final String confirmAgentGuid, final String effectiveMcog) {

        TaskScheduler.INSTANCE.scheduleNow(new Runnable() {
            public void run() {
                getLogger().info("Sending Problem Report...");
                // Paired with ProblemReporter.end() in the finally block, so end runs on every
                // exit path, including the early MISCONFIGURED return.
                ProblemReporter.begin();
                long startTime = System.currentTimeMillis();
                // The result starts as a failure with code "FAILED"; only a buildProblemReport
                // call that returns normally switches it to "OK" with the success flag set.
                AgentUtilTaskResult result = new AgentUtilTaskResult();
                result.setAgentGuid(confirmAgentGuid);
                result.setTaskType(taskType);
                result.setSuccessFlag(false);
                result.setResultCode("FAILED");
                result.setTransactionId(agentUtilTask.getTransactionId());
                result.setDateTimeMillis(startTime);
                PreferencesManager pm = null;
                try {
                    try{
                        // Applied first because it sets the static adminNotes and requestingUser
                        // that buildReportBody reads during the send below.
                        applyReportOptions(ProblemReportTask.this, setting.getPropertyMap());
                    }
                    catch(RuntimeException rt){
                        result.setExceptionMessage(rt.getMessage());
                        result.setResultCode("MISCONFIGURED");
                        getLogger().info("Task misconfigured: " + rt.getMessage(), rt);
                        // Returning here still runs the finally block, so a MISCONFIGURED result
                        // is sent; pm is still null at that point.
                        return;
                    }
                    AccountManager am = null;
                    try {
                        am = getPluginContext(ProblemReportTask.this).getAccountManager();
                        pm = getPluginContext(ProblemReportTask.this).getPreferencesManager();
                    }
                    catch (RuntimeException e) {
                        result.setExceptionMessage(e.getMessage());
                        getLogger().warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);
                    }
                    catch( Exception e) {
                        result.setExceptionMessage(e.getMessage());
                        getLogger().warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);
                    }
                    try {
                        // On success any exception message recorded from the manager step is kept,
                        // so a result can carry both success and a message.
                        String reportOutput = buildProblemReport(getPluginContext(ProblemReportTask.this), am, pm, confirmAgentGuid, effectiveMcog, getLogger(), getSettingsStore(ProblemReportTask.this), getSerializer(ProblemReportTask.this), getMessageSender(ProblemReportTask.this), getLicenseContext(ProblemReportTask.this), getRequestSender(ProblemReportTask.this));
                        result.setResultData(reportOutput);
                        result.setResultCode("OK");
                        result.setSuccessFlag(true);
                    }
                    catch (RuntimeException e) {
                        result.setExceptionMessage(e.getMessage());
                        getLogger().warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);
                    }
                   catch( Exception e) {
                       result.setExceptionMessage(e.getMessage());
                       getLogger().warn("Error processing task [" + taskType + "]: " + e.getMessage(), e);
                   }

                }
                finally {
                    ProblemReporter.end();
                    result.setDuration(System.currentTimeMillis() - startTime);
                    // The agent guid for sending is re-read from preferences, while the result
                    // itself carries confirmAgentGuid from the server response; pm is passed even
                    // when it is null.
                    String agentGuid = getSettingsStore(ProblemReportTask.this).getStringPref(PrefKey.MMC_AGENT_GUID);
                    AgentMessaging.sendTaskResult(getPluginContext(ProblemReportTask.this), pm, getSettingsStore(ProblemReportTask.this), result, agentGuid, getSettingsStore(ProblemReportTask.this).getStringPref(PrefKey.MMC_ADDRESS), getLogger(), getSerializer(ProblemReportTask.this), new AgentControlMessage());
                }

            }
        });

    }
    
}
