/*
 * Device posture check that runs a native instrumentation detector. The static block loads the
 * frida-detector library when the class is first used, before any native method can be called. The
 * constructor registers a callback with the inherited detection start. On a detection, the
 * callback logs the cause and runs the posture check again through runCheck. Interval changes and
 * the detector start both go straight to native code, and the start also passes the running
 * Android SDK level.
 */
package com.velledex.cacheengine;

import android.os.Build;

import com.velledex.common.posture.DevicePosture;
import com.velledex.common.posture.PostureProvider;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.core.PreferenceApi;

public class AndroidDevicePosture extends DevicePosture
{
    private static final Logger LOGGER = MoboLogger.INSTANCE
            .getLogger(AndroidDevicePosture.class.getSimpleName());

    static {
        System.loadLibrary("frida-detector");
    }

    @SuppressWarnings("WeakerAccess")
    public AndroidDevicePosture(PostureProvider configProvider,
                                PreferenceApi moboSharedPrefs)
    {
        super(configProvider, moboSharedPrefs);
        LOGGER.debug("POSTURE: DevicePosture start instrumentation detection");

        SimpleCallbackAPI startInstrumentationCallback;
        startInstrumentationCallback = new SimpleCallbackAPI()
        {
            public void reportDetection(String cause)
            {
                LOGGER.error(
                        "POSTURE: Instrumentation detected, cause={}", cause);
                    runCheck();
            }

            @Override
            public void callback(Object o)
            {
                reportDetection((String) o);
            }
        };

        startInstrumentationDetection(startInstrumentationCallback);
    }

    private static void instrumentationDetected(String cause)
    {
        LOGGER.debug("POSTURE: instrumentationDetected, cause={}", cause);
        instrumentationDetectedImpl(cause);
    }

    @Override
    public void updateInterval(int intervalSeconds)
    {
        // Takes the new interval in seconds, the same unit the start call uses.
        setFridaDetectorInterval(intervalSeconds);
    }

    @Override
    public void startInstrumentationDetectionImpl(int intervalSeconds)
    {
        LOGGER.debug("POSTURE: startInstrumentationDetectionImpl, interval_seconds={}", intervalSeconds);
        startFridaDetector(intervalSeconds, Build.VERSION.SDK_INT);
    }

    //---------------------------------------------------------------------------------
    // Native calls
    private static native void startFridaDetector(int interval_seconds,
                                                  int sdkLevel);

    private static native void setFridaDetectorInterval(int interval_seconds);

}
