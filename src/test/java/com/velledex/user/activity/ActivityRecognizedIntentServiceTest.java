package com.velledex.user.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

/** The service turns an activity-recognition result into the app broadcast carrying the activities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityRecognizedIntentServiceTest {

    @Test
    public void recognitionResultIsBroadcastWithItsActivities() {
        List<DetectedActivity> activities = Arrays.asList(new DetectedActivity(DetectedActivity.WALKING, 80),
                new DetectedActivity(DetectedActivity.STILL, 20));
        ActivityRecognitionResult result = new ActivityRecognitionResult(activities, 1000L, 500L);
        Intent intent = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result);
        assertTrue(ActivityRecognitionResult.hasResult(intent));

        ActivityRecognizedIntentService service = Robolectric.buildIntentService(ActivityRecognizedIntentService.class, intent).create().get();
        service.onHandleIntent(intent);

        Application app = RuntimeEnvironment.getApplication();
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("com.velledex.cacheengine.ACTIVITY_RECOGNITION_RESULT", broadcast.getAction());
        ArrayList<?> extra = (ArrayList<?>) broadcast.getSerializableExtra("activity_recognized_intent_service_extra");
        assertEquals(2, extra.size());
        assertEquals(DetectedActivity.WALKING, ((DetectedActivity) extra.get(0)).getType());
    }

    @Test
    public void intentWithoutAResultBroadcastsNothing() {
        Intent intent = new Intent();
        ActivityRecognizedIntentService service = Robolectric.buildIntentService(ActivityRecognizedIntentService.class, intent).create().get();
        int before = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        service.onHandleIntent(intent);
        assertEquals(before, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
