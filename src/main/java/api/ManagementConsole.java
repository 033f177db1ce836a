package api;

import com.velledex.agent.messaging.model.AgentUtilTaskResult;

import app.cache3.ProblemReportService;
import managers.PreferencesManager;
import objectstore.ObjectStoreManager2;

/**
 * What the management-console tasks (MmcTasks) may use of the console thread that runs them
 * (ManagementConsoleManager).
 */
public interface ManagementConsole {

    ProblemReportService getProblemReportHelper();

    void setBusy(boolean busy);

    void setClientDisabled(boolean disabled);

    String getOwnerGuid();

    ObjectStoreManager2 getObjectStoreManager();

    void addAgentUtilTaskResult(AgentUtilTaskResult result);

    PreferencesManager getPreferencesManager();
}
