package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.manager.TestFakes;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NotificationsConfig;
import com.velledex.utilities.Platform;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import app.core.TrialSurveyScheduler;

/** A survey reminder alarm posts its notification; the boot broadcast cancels the survey reminders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SurveyNotificationPublisherTest {
    private static final String ACTION = "com.velledex.surveyNotificationAction";

    private Application app;
    private GlobalConfig global;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty(Platform.UNIT_TEST_PROPERTY, "true");
        MoboConfig config = new MoboConfig();
        global = new GlobalConfig();
        global.setNotifications(null);
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);

        final TrialSurveyScheduler reminders = TestFakes.recorder(TrialSurveyScheduler.class, calls);
        TestFakes.host(app, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{CacheComponent.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("registerSurveyPublisher")) {
                        ((SurveyNotificationPublisher) args[0]).surveyReminder = reminders;
                    }
                    return null;
                }));
    }

    @After
    public void tearDown() {
        TestFakes.host(app, null);
        MoboConfigInstance.setMoboConfig(null);
    }

    private Intent reminder(int id) {
        Notification n = new NotificationCompat.Builder(app, "reminders")
                .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Survey").build();
        return new Intent(ACTION).putExtra("notification_id", id).putExtra("notification", n);
    }

    @Test
    public void aReminderIsPostedInPlaceOfTheOneBeforeIt() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(1000, new NotificationCompat.Builder(app, "reminders")
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());

        new SurveyNotificationPublisher().onReceive(app, reminder(1001));

        ShadowNotificationManager shadow = shadowOf(manager);
        assertNull(shadow.getNotification(1000));
        Notification posted = shadow.getNotification(1001);
        assertNotNull(posted);
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void aReminderOfADisabledCategoryIsDropped() {
        NotificationsConfig notifications = new NotificationsConfig();
        notifications.setEnabled(false);
        global.setNotifications(notifications);

        new SurveyNotificationPublisher().onReceive(app, reminder(1001));

        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void bootCancelsTheSurveyReminders() {
        new SurveyNotificationPublisher().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(List.of("cancelReminders()"), calls);
    }
}
