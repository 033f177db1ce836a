package scheduling;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's RxJava schedulers: background work (token fetches and other blocking I/O) runs on
 * RxJava's I/O pool, whose threads are never the main thread.
 */
public final class AppSchedulers {

    private AppSchedulers() {
    }

    /** Scheduler for blocking background work. */
    public static Scheduler background() {
        return Schedulers.io();
    }
}
