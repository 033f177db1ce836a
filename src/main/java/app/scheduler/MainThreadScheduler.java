package app.scheduler;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.android.plugins.RxAndroidPlugins;

/**
 * Schedules actions to run on an Android Handler thread.
 */
public abstract class MainThreadScheduler {

    /**
     * Created through the plugin hook, so an installed override can replace the main scheduler.
     */
    public static final Scheduler MAIN = RxAndroidPlugins.initMainThreadScheduler(
            new Callable<Scheduler>() {
                @Override public Scheduler call() {
                    return MainHolder.MAIN_SCHEDULER;
                }
            });

    /** A {@link Scheduler} which executes actions on the Android UI thread. */
    public static Scheduler mainThread() {
        // Decorated on every call, so a decorator set after class loading still applies.
        return RxAndroidPlugins.onMainThreadScheduler(MAIN);
    }

    /**
     * Kept in its own class so the main-looper Handler is built only when MAIN_SCHEDULER is first
     * read.
     */
    public abstract static class MainHolder {
        /**
         * false keeps messages synchronous, so they wait behind the Looper's sync barriers like
         * ordinary posts.
         */
        public static final Scheduler MAIN_SCHEDULER =
                new HandlerScheduler(new Handler(Looper.getMainLooper()), false);
    }
}
