package app.settings3;

import com.google.gson.Gson;

import java.util.Map;

import app.core.PreferenceApi;
import app.problemreport.ProblemReporterSubmitter;
import managers.PreferencesManager;

/**
 * Base of the agent tasks the management console (and push messages) ask for by task type
 * ({@link TaskRegistry}): configured from the task's parameters, then run on the agent it serves.
 */
public abstract class AsdkAgentKtImpl {

    /** The agent the task works on. */
    public Agent agent;

    /** The accounts the task syncs. */
    public AccountRepository accountRepository;

    /** Reads the task's JSON parameters. */
    public final Gson jsonMapper = new Gson();

    public abstract void configure(Map params);

    /** Runs the task; returns its result text, or null. */
    public abstract String execute(String oidStr, PreferenceApi prefMgr, ProblemReporterSubmitter errorHandler);

    /** What a task sees of the agent: its stored preferences and whether its client apps are disabled. */
    public interface Agent {
        PreferencesManager getPreferencesManager();

        void setClientsDisabled(boolean clientsDisabled);
    }
}
