/*
 * Schedules named delayed or repeating runnables, and each call returns a handle to check or
 * cancel.
 */
package app.core;

public interface TaskScheduler2 {
    TaskFuture scheduleRepeating(Runnable action, long initialDelay, long period, String taskName);
    TaskFuture scheduleDelayed(Runnable action, long delay, String taskName);

    interface TaskFuture {
        boolean isDone();
        boolean cancel();
    }
}
