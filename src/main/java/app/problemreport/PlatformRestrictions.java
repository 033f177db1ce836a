package app.problemreport;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * What the platform allows when the app starts its services. Since Android 8 an app in the
 * background may not start a service with startService; it must start it as a foreground service
 * (which then has to call startForeground). One instance is shared by everything that starts
 * services (ServiceLauncher reads and sets it): once a start was refused, later starts go straight
 * to the foreground path.
 */
@Singleton
public class PlatformRestrictions {
    private volatile boolean foreground;
    private volatile boolean starting;

    @Inject
    public PlatformRestrictions() {
    }

    /** Whether services must be started as foreground services. */
    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void setStarting(boolean starting) {
        this.starting = starting;
    }
}
