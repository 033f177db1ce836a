/*
 * Runs tasks once or repeatedly on one shared single-worker scheduler, reached through the
 * INSTANCE singleton. The schedule method wraps each task so that a throwable is caught and handed
 * to Preconditions2.check instead of reaching the executor. Both submit overloads route into
 * schedule with a zero interval. onDestroy shuts the worker down and clears the field, so it must
 * be the last call.
 */
package com.velledex.utilities;

import app.core.Preconditions2;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public enum CommonTaskScheduler {

    INSTANCE;

	private ScheduledExecutorService  scheduler;


    /**
     * Both branches create an executor with one worker thread, so scheduled tasks run one at a
     * time.
     */
    private CommonTaskScheduler() {
        if (Platform.isJ2Objc()) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
        } else {
            scheduler = Executors.newScheduledThreadPool(1);
        }
    }


    public synchronized void onDestroy() {
        ScheduledExecutorService scheduler = this.scheduler;
        if (scheduler != null) {
            scheduler.shutdownNow();
            this.scheduler = null;
        }
    }


    /**
     * @param startInMs
     *            0 means immediately
     * @param intervalInMs
     *            0 means never repeat
     */
    public ScheduledFuture<?> schedule(final Runnable runnable, long startInMs, long intervalInMs) {
        // An exception escaping a fixed-rate task would cancel all its later runs, so this wrapper
        // catches it.
        Runnable repeat = new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } catch (Throwable e) {
                    Preconditions2.check(false, "Unexpected error, ignoring: " + e + " " + Arrays.toString(e.getStackTrace()));
               }
            }
        };
        // A zero or negative interval means a single run: submit(r, 500) becomes schedule(r, 500,
        // 0) and runs once after 500 ms.
        if (intervalInMs <= 0) {
            return scheduler.schedule(repeat, startInMs, TimeUnit.MILLISECONDS);
        } else {
            return scheduler.scheduleAtFixedRate(repeat, startInMs, intervalInMs, TimeUnit.MILLISECONDS);
        }
    }


	 public ScheduledFuture<?> submit(Runnable runnable) {
		 return submit(runnable, 0);
	 }

	 public ScheduledFuture<?> submit(Runnable runnable, long delayInMs) {
		 return schedule(runnable, delayInMs, 0);
	 }

}
