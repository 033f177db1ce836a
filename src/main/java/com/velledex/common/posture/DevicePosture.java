package com.velledex.common.posture;

import com.velledex.common.config.GlobalConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.PreferenceApi;

/**
 * The device's posture: whether the device is rooted and whether an instrumentation tool was seen
 * in the app's process. A check collects the issues found and hands the set to every listener. The
 * platform subclass starts the native instrumentation detector (startInstrumentationDetectionImpl)
 * and reports each detection back through instrumentationDetectedImpl.
 */
public abstract class DevicePosture implements PostureChecker {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(DevicePosture.class.getSimpleName());

    /** Issue names handed to the listeners. */
    public static final String ISSUE_ROOTED = "ROOTED";
    public static final String ISSUE_INSTRUMENTED = "INSTRUMENTED";

    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
            "/system/usr/we-need-root/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/su/bin/su", "/system/app/Superuser.apk"
    };

    /** The detection callback of the running posture: the native detector reports through the static hook. */
    private static volatile SimpleCallbackAPI detectionCallback;

    protected final PostureProvider configProvider;
    protected final PreferenceApi prefs;
    private final CopyOnWriteArrayList<SimpleCallbackAPI<Set>> listeners = new CopyOnWriteArrayList<>();
    /** The cause of the last detection in this process; null while none was seen. */
    private static volatile String instrumentationCause;
    private volatile boolean asleep;

    protected DevicePosture(PostureProvider configProvider, PreferenceApi prefs) {
        this.configProvider = configProvider;
        this.prefs = prefs;
    }

    @Override
    public void addListener(SimpleCallbackAPI<Set> listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void runCheck() {
        GlobalConfig.DevicePostureConfig config = configProvider.getPostureConfig();
        Set<String> issues = new LinkedHashSet<>();
        if (config != null && config.isDetectRoot() && isRooted()) {
            issues.add(ISSUE_ROOTED);
        }
        if (instrumentationCause != null && (config == null || config.isDetectInstrumentation())) {
            issues.add(ISSUE_INSTRUMENTED);
        }
        LOGGER.debug("POSTURE: check done, issues={}", issues);
        Set result = Collections.unmodifiableSet(issues);
        for (SimpleCallbackAPI<Set> listener : listeners) {
            listener.callback(result);
        }
    }

    @Override
    public void onSleepStateChange(boolean asleep) {
        if (this.asleep == asleep) {
            return;
        }
        this.asleep = asleep;
        GlobalConfig.DevicePostureConfig config = configProvider.getPostureConfig();
        if (config != null && config.isDetectInstrumentation()) {
            updateInterval(asleep ? config.getDetectionSleepInterval() : config.getDetectionInterval());
        }
    }

    /**
     * Starts the instrumentation detector when the configuration asks for it; each detection is
     * handed to the callback with its cause.
     */
    protected void startInstrumentationDetection(SimpleCallbackAPI callback) {
        detectionCallback = callback;
        GlobalConfig.DevicePostureConfig config = configProvider.getPostureConfig();
        if (config == null || !config.isDetectInstrumentation()) {
            LOGGER.debug("POSTURE: instrumentation detection off");
            return;
        }
        startInstrumentationDetectionImpl(config.getDetectionInterval());
    }

    /** A detection reported by the native detector: remembered for the checks and passed to the callback. */
    protected static void instrumentationDetectedImpl(String cause) {
        instrumentationCause = cause;
        SimpleCallbackAPI callback = detectionCallback;
        if (callback != null) {
            callback.callback(cause);
        }
    }

    public boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Changes the interval of the running detector, in seconds. */
    public abstract void updateInterval(int intervalSeconds);

    /** Starts the platform's detector with the interval in seconds. */
    public abstract void startInstrumentationDetectionImpl(int intervalSeconds);
}
