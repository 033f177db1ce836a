/*
 * Manages survey reminder notifications on top of ReminderManager, keeping two preference sets:
 * reminder ids stored as identifier:key and scheduled notifications stored as key:time. The
 * scheduling methods pass the survey's reminder config and repeat count to
 * scheduleSurveyNotifications under the shared lock. They start either from 0 or from a start
 * derived from the install time. isSurveyScheduled joins the two sets to decide whether one of a
 * survey's notifications falls on today. The clear and override methods reset the stored sets and
 * the override flag.
 */
package app.notifications;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.common.config.notification.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

import app.core.DateUtils;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.ReminderManager;
import app.core.TextUtils2;
import app.core.TrialSurveyScheduler;

/**
 * Encapsulate logic for managing survey Reminders.
 *
 */
public abstract class SurveyReminderNotifier extends ReminderManager implements TrialSurveyScheduler {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(SurveyReminderNotifier.class.getName());

    public SurveyReminderNotifier(PreferenceApi settings) {
        super(settings);
    }

    /**
     * Cancels the scheduled survey reminder notifications.
     */
    @Override
    public void scheduleReminder(ReminderConfig reminderConfig) {
        cancelNotifications(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, reminderConfig);
    }

    @Override
    public boolean isReminderScheduled(ReminderConfig reminderConfig) {
        // Checks the reminder id set, not the notification id set that cancellation and
        // isSurveyScheduled use for times.
        return super.isScheduled(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID, reminderConfig);
    }


    /**
     * Determine if we are in the date range for this survey
     *
     * @param surveyConfig survey to check
     * @return true if a scheduled notification of this survey falls on the current day
     */

    @Override
    public boolean isSurveyScheduled(final SurveyConfig surveyConfig) {

        // no install delay configured: always in range
        if(surveyConfig.getDelayFromInstall() == 0) {
            return true;
        }

        final Set<String> surveyNotificationsScheduled = settings.getSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        final Set<String> surveyReminders = settings.getSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID);

        // Collects the second part of each reminder entry whose first part equals this survey's
        // reminder identifier; these keys select entries in the notification set below.
        final List remindersForThisSurvey = new ArrayList();
        final String reminderIdentifier = surveyConfig.getReminder().getIdentifier();
        for (String reminderEntry : surveyReminders) {
            //Parse the string into reminders which match the current identifier
            //
            try {
                // Entries that splitStrict rejects with IllegalStateException are logged and
                // skipped, so one bad entry does not stop the scan. For example, an entry a:3 with
                // identifier a adds 3 to the list.
                if (TextUtils2.splitStrict(reminderEntry, ":")[0].equals(reminderIdentifier)) {
                    remindersForThisSurvey.add(TextUtils2.splitStrict(reminderEntry, ":")[1]);
                    LOG.debug("Notification : adding {} to notification list", TextUtils2.splitStrict(reminderEntry, ":")[1]);
                }
            } catch (IllegalStateException fe) {
                LOG.debug("failed to parse reminder: {}", fe);
            }
        }
        // Today's start of day, so the match below is by calendar day rather than exact time.
        long currentTime = DateUtils.startOfDay(System.currentTimeMillis());
        // Used only to log times; it does not affect the result.
        SimpleDateFormat formatter = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");

        Date today = new Date();
        today.setTime(System.currentTimeMillis());
        LOG.warn("Notification: current time: {}", formatter.format(today));

        today.setTime(currentTime);
        LOG.warn("Notification: current normalized time: {}", formatter.format(today));

        // Returns true on the first notification for this survey whose time falls on today. It
        // returns false when none does, including when the survey has no reminder entries.
        for (String elem : surveyNotificationsScheduled) {
            try {
                if (remindersForThisSurvey.contains(TextUtils2.splitStrict(elem, ":")[0])) {
                    long when = Long.parseLong(TextUtils2.splitStrict(elem, ":")[1]);
                    today.setTime(when);
                    LOG.debug("TrialReminder: notificationTime time: {}", formatter.format(today));
                    today.setTime(DateUtils.startOfDay(when));
                    LOG.warn("TrialReminder: notificationTime normalized time: {}", formatter.format(today));
                    // For example, a notification at 18:30 today and a current time of 09:00 both
                    // normalize to today's midnight and match, while one at 00:10 tomorrow does
                    // not.
                    if (DateUtils.startOfDay(when) == currentTime) {
                        LOG.warn("TrialReminder: in alertWindow");
                        return true;
                    }
                }
            } catch (IllegalStateException fe) {
                LOG.warn("Failed to parse notification", fe);

            }
        }
        return false;
    }

    @Override
    public void scheduleSurvey(SurveyConfig surveyReminderConfig) {
        // Held on the shared lock, so concurrent scheduling calls that take this lock run one at a
        // time.
        synchronized (lock) {
            // A start of 0 is passed here, whereas scheduleInstallReminder passes a start derived
            // from the install time.
            scheduleSurveyNotifications(UiHelper.NotificationType.SURVEY_REMINDER_NOTIFICATION_BASE.getBase(),
                    surveyReminderConfig.getRepeat(),
                    PrefKey.SCHEDULED_SURVEY_REMINDERS_ID,
                    PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID,
                    surveyReminderConfig.getReminder(), 0
            );
        }
    }

    @Override
    public void scheduleInstallReminder(final TrialPhaseConfig trialConfig) {
        synchronized (lock) {
            SurveyConfig surveyReminderConfig = trialConfig.getSurvey();
            ReminderConfig config = surveyReminderConfig.getReminder();
            // getInstallTime is inherited; the survey config turns it into the start time that is
            // logged below and handed to scheduling.
            long installDate = surveyReminderConfig.getInstallOffset(getInstallTime());
            LOG.warn("Survey: detected offset for install/upgrade to start at: {}", installDate);
            scheduleSurveyNotifications(UiHelper.NotificationType.SURVEY_REMINDER_NOTIFICATION_BASE.getBase(),
                    surveyReminderConfig.getRepeat(),
                    PrefKey.SCHEDULED_SURVEY_REMINDERS_ID,
                    PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID,
                    surveyReminderConfig.getReminder(), installDate
            );
        }
    }

    @Override
    public void resetSurveyOverride() {
        settings.putBoolean(PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES, false);
    }

    @Override
    public void clearSurveySchedule() {
        LOG.warn("Notificationxx: clearSchedule");
        settings.putSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, new HashSet<String>());
        // Clearing both sets leaves isSurveyScheduled returning false unless the survey has no
        // install delay.
        settings.putSet(PrefKey.SCHEDULED_SURVEY_REMINDERS_ID, new HashSet<String>());
    }

    @Override
    public boolean isSurveyOverridden() {
        return settings.getBoolean(PrefKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES);
    }
}
