/*
 * Receives activity-recognition intents from Google Play services on the IntentService worker
 * thread and rebroadcasts their probable activities inside the app. onHandleIntent checks the
 * intent for a result, extracts it and hands the probable activities to sendResult, which puts
 * them in a list extra and sends the broadcast through BroadcastHelper.
 */
package com.velledex.user.activity;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velledex.utilities.logging.MoboLogger;

import broadcast.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ActivityRecognizedIntentService
        extends IntentService
{

    public static final String serviceName = ActivityRecognizedIntentService.class.getName();
    public static final Logger logger = MoboLogger.INSTANCE.getLogger(ActivityRecognizedIntentService.class.getName());

    public ActivityRecognizedIntentService()
    {
        super(serviceName);
    }

    public final void sendResult(List<DetectedActivity> pActivities)
    {
        Intent intent = new Intent("com.velledex.cacheengine.ACTIVITY_RECOGNITION_RESULT");
        // The activities are copied into a new ArrayList, so the extra holds its own list rather
        // than the one returned by the result.
        intent.putExtra("activity_recognized_intent_service_extra", new ArrayList<>(pActivities));
        BroadcastHelper.sendBroadcast(getApplicationContext(), intent);
    }

    @Override
    public void onHandleIntent(Intent intent)
    {
        // An intent that carries no recognition result is ignored, and nothing is broadcast for
        // it.
        if(ActivityRecognitionResult.hasResult(intent))
        {
            ActivityRecognitionResult autivityRecognitionResult = ActivityRecognitionResult.extractResult(intent);
            sendResult(autivityRecognitionResult.getProbableActivities());
        }
    }
}
