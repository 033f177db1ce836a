package app.core;

import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

/**
 * Schedules the trial surveys and their reminder notifications.
 */
public interface TrialSurveyScheduler {
    void scheduleReminder(ReminderConfig reminderConfig);

    boolean isReminderScheduled(ReminderConfig reminderConfig);

    /** Whether a reminder of this survey falls on today. */
    boolean isSurveyScheduled(SurveyConfig surveyConfig);

    void scheduleSurvey(SurveyConfig surveyConfig);

    void scheduleInstallReminder(TrialPhaseConfig trialConfig);

    /** Cancels the survey reminders (after a reboot). */
    void cancelReminders();

    void resetSurveyOverride();

    void clearSurveySchedule();

    boolean isSurveyOverridden();
}
