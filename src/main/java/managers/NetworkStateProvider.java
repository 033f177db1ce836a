package managers;

import android.content.Context;

/**
 * The app's screen activity: counts the screens in front and remembers when the last one came to
 * the front (the survey manager asks before it shows a survey).
 */
public class NetworkStateProvider implements ActivityTracker {
    private final Context context;
    private int resumed;
    private long lastResumedTime;
    private String lastScreen;

    public NetworkStateProvider(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void onScreenResumed(String screenName) {
        resumed++;
        lastScreen = screenName;
        lastResumedTime = System.currentTimeMillis();
    }

    @Override
    public synchronized void onScreenPaused(String screenName) {
        if (resumed > 0) {
            resumed--;
        }
    }

    @Override
    public synchronized boolean isInForeground() {
        return resumed > 0;
    }

    @Override
    public synchronized long getLastResumedTime() {
        return lastResumedTime;
    }
}
