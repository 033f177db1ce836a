/*
 * A NotificationPublisher subclass for survey reminders: it accepts notification IDs inside the
 * survey reminder range and only the survey action string, and on boot it cancels pending survey
 * reminders through the injected TrialSurveyScheduler. Each onReceive first registers this
 * instance with the application's CacheComponent, then hands the intent to the superclass, so
 * registration always comes before any handling there.
 */
package com.velledex.util;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.UiHelper;

import javax.inject.Inject;

import app.activation.AppNotifications;

import app.core.TrialSurveyScheduler;

public class SurveyNotificationPublisher extends NotificationPublisher {

    @Inject public TrialSurveyScheduler surveyReminder;

    public AppNotifications surveyNotifier;

    @Override
    public boolean isReminderId(final int notificationId) {
        // The range excludes its minimum and includes its maximum: with a minimum of 100 and a
        // maximum of 110, IDs 101 to 110 match and 100 does not.
        return UiHelper.NotificationType.SURVEY_REMINDER_NOTIFICATION_BASE.getMinId() < notificationId && notificationId <= UiHelper.NotificationType.SURVEY_REMINDER_NOTIFICATION_BASE.getMaxId();
    }

    @Override
    public boolean isNotificationAction(final String action) {
        return "com.velledex.surveyNotificationAction".equals(action);
    }

    @Override
    public void onBootCompleted() {
        surveyReminder.cancelReminders();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ((CacheComponent) ComponentProvider.INSTANCE.forContext(context.getApplicationContext()).component()).registerSurveyPublisher(this);
        super.onReceive(context, intent);
    }
}
