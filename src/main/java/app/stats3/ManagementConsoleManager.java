package app.stats3;

import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.SystemInfoMessage;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

import api.ManagementConsole;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import platform.AppVersion;
import app.cache3.DeviceInfo;
import app.cache3.ProblemReportService;
import managers.AccountManager;
import managers.PreferencesManager;
import vpn.auth.EventBus2;
import objectstore.ObjectStoreManager2;
import app.core.InputFormatter;
import app.core.PrefKey;
import app.core.PrefsStore;
import app.core.Preconditions2;
import app.core.TimeSource;
import app.core.VersionLabels;

/* Background thread that repeatedly runs the management console tasks
 * and sleeps between the runs until it is stopped.
 */
public class ManagementConsoleManager extends Thread implements ManagementConsole {
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ManagementConsoleManager.class.getSimpleName());
    public static final Log classLogger = LogFactory.getLog(ManagementConsoleManager.class);
    public static final String traceDumpPath = MoboPaths.getLogsPath() + "/tracedump-current.txt";

    public static final int maxEventLogQueueSize = (MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() > 0 ? MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() : 10);

    public static SerializerProvider messageSerializer;

    public final MmcContext mmcContext;
    public final MmcTasks mmcTasks;
    public final StatisticsResults statsResults;
    public final ProblemReportService problemReportHelper;
    public final ObjectStoreManager2 objectStoreManager;
    public final AccountManager accountManager;
    public final PreferencesManager preferencesManager;
    public final PrefsStore sharedPreferences;
    public final Scheduler mmcIoScheduler;
    public final LinkedList agentUtilTaskResults = new LinkedList();
    public EventBus2 statsHelper; // not final

    public final AtomicBoolean started = new AtomicBoolean();   // state
    public final AtomicBoolean busy = new AtomicBoolean();      // state

    public final int requestTimeout = (MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout() < 0 ? 40000 : MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout());

    public boolean stopRequested = false;
    public RemReportContext runState;
    public String phoneNumber = null;

    public ManagementConsoleManager(TimeSource ts, MmcContext mmcContext,
            StatisticsResults statsResults, ObjectStoreManager2 objectStoreManager,
            AccountManager accountManager, PreferencesManager preferencesManager,
            PrefsStore sharedPreferences, MmcTasks mmcTasks,
            String phoneNumber, Scheduler mmcIoScheduler,
            MmcIoIntervals mmcIoIntervals, DeviceInfo deviceInfo,
            SerializerProvider messageSerializer, ProblemReportService problemReportHelper, 
            EventBus2 statsHelper) {
        if (ts == null) {
            throw new NullPointerException("Scheduler clock cannot be null");
        }
        if (mmcContext == null) {
            throw new NullPointerException("MmcContext cannot be null");
        }
        if (statsResults == null) {
            throw new NullPointerException("StatisticsResults cannot be null");
        }
        if (objectStoreManager == null) {
            throw new NullPointerException("ObjectStoreManager cannot be null");
        }
        if (accountManager == null) {
            throw new NullPointerException("AccountManager cannot be null");
        }
        if (preferencesManager == null) {
            throw new NullPointerException("PreferencesManager cannot be null");
        }
        if (sharedPreferences == null) {
            throw new NullPointerException("SharedPreferences cannot be null");
        }
        if (mmcTasks == null) {
            throw new NullPointerException("MmcTasks cannot be null");
        }
        if (mmcIoScheduler == null) {
            throw new NullPointerException("MmcIoScheduler cannot be null");
        }
        if (mmcIoIntervals == null) {
            throw new NullPointerException("MmcIoIntervals cannot be null");
        }
        if (deviceInfo == null) {
            throw new NullPointerException("TelephonyManager cannot be null");
        }
        if (problemReportHelper == null) {
            throw new NullPointerException("ProblemReportHelper cannot be null");
        }
        this.mmcContext = mmcContext;
        this.statsResults = statsResults;
        this.objectStoreManager = objectStoreManager;
        this.accountManager = accountManager;
        this.preferencesManager = preferencesManager;
        this.sharedPreferences = sharedPreferences;
        this.mmcTasks = mmcTasks;
        this.mmcIoScheduler = mmcIoScheduler;
        this.problemReportHelper = problemReportHelper;
        this.statsHelper = statsHelper;
        ManagementConsoleManager.messageSerializer = messageSerializer;

        int browserStatsSummaryInterval = MoboConfigInstance.get().getGlobal().getBrowserStatsSummaryInterval();
        try {
            statsResults.getBrowserStats().setSummaryInterval(browserStatsSummaryInterval);
        } catch (IllegalArgumentException iae) {
            logger.error("Browser stats summary interval not within range: " + browserStatsSummaryInterval);
        }
        
        if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
            logger.debug("Using given phone number: {}", phoneNumber);
            this.phoneNumber = phoneNumber;
        } 
    }

    /**
     * Wraps the current system info in a single element message list.
     */
    public static List buildSystemInfoMessages(ObjectStoreManager2 odb, PreferencesManager preferencesManager, 
            PrefsStore sharedPreferences) {
        SystemInfoMessage sysInfoMessage = new SystemInfoMessage();
        MoboSystemInfo info = collectSystemInfo(odb, preferencesManager, sharedPreferences);
        sysInfoMessage.setSystemInfo(info);
        sysInfoMessage.setServerDateTimeMillis(System.currentTimeMillis());
        List result = new ArrayList(1);
        result.add(sysInfoMessage);
        return result;
    }

    public static void writeSystemInfoFile() {
        try {
            Preconditions2.writeTraceDump(traceDumpPath); 
        } catch (IOException ex) {
            logger.warn("Unable to write system info to: " + traceDumpPath);
        }
        
    }

    public static void writeSystemInfoToDir(ObjectStoreManager2 odb, PreferencesManager preferencesManager,
            PrefsStore sharedPreferences, String parentDir) {
        MoboSystemInfo systemInfo = collectSystemInfo(odb, preferencesManager, sharedPreferences);
        String sysInfoXml = messageSerializer.getSerializer().toXml(systemInfo);
        File file = new File(parentDir, "systeminfo.xml");
        try {
            org.apache.commons.io.FileUtils.writeStringToFile(file, sysInfoXml, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IOException ex) {
            logger.warn("Unable to write system info to: " + file);
        }
    }
    
    public static String[] getTaskNames() {
        return MmcTasks.getTaskNames();
    }

    /**
     * Returns the collected system info.
     */
    public static MoboSystemInfo collectSystemInfo(ObjectStoreManager2 odb, PreferencesManager preferencesManager,
            PrefsStore sharedPreferences) {
        MoboSystemInfo info = new MoboSystemInfo();
        info.setClientVersion(AppVersion.current().toString());

        Map licenseInfo = new HashMap();
        licenseInfo.put("DEVICE_GUID_TYPE", sharedPreferences.getString(PrefKey.DEVICE_GUID_TYPE));
        info.setLicenseInfo(licenseInfo);
       
        info.setAgentGuid(sharedPreferences.getString(PrefKey.MMC_AGENT_GUID));
        info.setOwnerGuid(sharedPreferences.getString(PrefKey.MMC_OWNER_GUID));

        if (preferencesManager != null) {
            info.setPreferences(preferencesManager.getActualPreferences());
        }
        if (odb != null) {
            try {
                info.setOdbSize(odb.getSize());
            } catch (RuntimeException ex) {
                logger.warn("Unable to determine object store size.", ex);
            }
        }
        info.setIeVersion(VersionLabels.getIeVersionLabel());
        info.setOfficeVersion(VersionLabels.getOfficeVersionLabel());

        info.setJavaVersion(System.getProperty("java.version"));
        info.setOsName(System.getProperty("os.name"));
        info.setOsArch(System.getProperty("os.arch"));
        info.setOsVersion(System.getProperty("os.version"));

        if (MoboConfigInstance.get().getGlobal().isCollectUsername()) {
            info.setLoginUserName(System.getProperty("user.name"));
        }

        return info;
    }

    /**
     * Provide access to the common problem report helper
     * @return 
     */
    @Override
    public ProblemReportService getProblemReportHelper() {
        return problemReportHelper;
    }

    /**
     * Sets the busy state
     *
     * @param busy
     */
    @Override
    public void setBusy(boolean busy) {
        this.busy.set(busy);
    }

    /**
     * Stores the client disabled flag in the shared preferences.
     * @param disabled 
     */
    @Override
    public void setClientDisabled(boolean disabled) {
        sharedPreferences.putBoolean(PrefKey.MMC_CLIENT_DISABLED, disabled);
    }

    /**
     * Returns the owner guid
     * @return owner guid
     */
    @Override
    public String getOwnerGuid() {
        return sharedPreferences.getString(PrefKey.MMC_OWNER_GUID);
    }

    @Override
    public ObjectStoreManager2 getObjectStoreManager() {
        return objectStoreManager;
    }

    /**
     * Adds the given result to the front of the result queue, dropping the oldest
     * entry when more than 1000 results are queued.
     * @param result the result
     */
    @Override
    public void addAgentUtilTaskResult(AgentUtilTaskResult result) {
        if (result.getResultCode() != null) {
            result.setSuccessFlag(result.getResultCode().equals("OK"));
        }
        
        synchronized (agentUtilTaskResults) {
            if (agentUtilTaskResults.size() > 1000) {
                AgentUtilTaskResult deletedResult = (AgentUtilTaskResult) agentUtilTaskResults.removeLast();
                logger.warn("addAgentUtilTaskResult: max queue size exceeded, removed=" + deletedResult);
            }
            agentUtilTaskResults.addFirst(result);
        }
    }

    @Override
    public PreferencesManager getPreferencesManager() {
        return preferencesManager;
    }

    public synchronized void startThread() {
        setDaemon(true);                // if main thread stops, so should this one.
        start();
        preferencesManager.getActualPreferences();      // initial fetch of preferences
        logger.info("Initialized mgmt console thread");
    }

    public void updateSchedule() {
        long actualInterval = preferencesManager.getActualPreferences().getCheckInterval();
        mmcIoScheduler.setInterval(actualInterval);
    }

    public synchronized void stopThread(int timeout) {
        if (stopRequested == false) {
            logger.warn("Stop ManagementConsoleManager thread requested");
            stopRequested = true;
            try {
                interrupt();
            } catch (Throwable t) {
            }
            try {
                join(timeout);
            } catch (InterruptedException e) {
                logger.warn("Stop ManagementConsoleManager thread interrupted.");
            }
        }
    }

    @Override
    public void run() {
        if (sharedPreferences.getString(PrefKey.MMC_ADDRESS).isEmpty()) {
            logger.error("ManagementConsoleManager MmcTasksMode == NONE.");
            return;
        }
        logger.info("ManagementConsoleManager thread started.");
        this.setName(getClass().getSimpleName());
        logger.warn("Current GUIDs: me={}, owner={}, MMC={}:{}, GUID={}/{}, phone={} {}",
                this.sharedPreferences.getString(PrefKey.MMC_AGENT_GUID), this.sharedPreferences.getString(PrefKey.MMC_OWNER_GUID),
                this.sharedPreferences.getString(PrefKey.MMC_ADDRESS), MoboConfigInstance.get().getGlobal().getManagementConsolePort(), 
                this.sharedPreferences.getString(PrefKey.DEVICE_GUID), this.sharedPreferences.getString(PrefKey.DEVICE_GUID_TYPE),
                InputFormatter.format(phoneNumber), this.sharedPreferences.getLong(PrefKey.AOID));
        started.set(true);
        busy.set(false);

        if (runState == null) {
            this.runState = new RemReportContext();
            runState.setStopRequested(stopRequested);
            runState.setPending(false);
            runState.setInterval(mmcIoScheduler.getInterval());
            runState.setLastRunTime(0L);
        }
        while (!stopRequested) {
            try {
                // The request timings finished since the last round go into the request counters.
                int collected = statsResults.collect();
                logger.debug("Collected {} request statistics", collected);
                statsResults.recordUsage(mmcTasks.usageCollector);
                RemReportContext mmcTasksRunResult = mmcTasks.runTasks(runState, this);
                if (mmcTasksRunResult != null && !mmcTasksRunResult.isStopped()) {
                    runState = mmcTasksRunResult;
                } else {
                    logger.info("MmcTasksRunResult stopping MCM thread... result: {}", mmcTasksRunResult);
                    return;
                }
                long sleepTime = mmcTasksRunResult.getSleepTime(mmcIoScheduler);
                try {
                    logger.info("Sleeping ms: {}", sleepTime);
                    mmcTasksRunResult.setSleepStartTime(new Date().getTime());
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    logger.warn("MMC thread interrupted.");
                }

            } catch (RuntimeException ex) {
                logger.error("ManagementConsoleManager.run() loop error!!", ex);  // catch all
            }
        }
        logger.warn("Stopping ManagementConsoleManager thread");
    }
}
