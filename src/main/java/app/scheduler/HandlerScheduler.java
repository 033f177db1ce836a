/*
 * Adapts an Android Handler to RxJava's Scheduler. Each task is wrapped in a ScheduledRunnable,
 * posted as a delayed Message and run on the handler's thread, with any thrown error routed to
 * RxJavaPlugins.onError. Tasks from scheduleDirect can only be cancelled one at a time through
 * their own disposable. Tasks posted through a HandlerWorker carry the worker as the message
 * token, so disposing the worker removes all of its pending messages at once. When async is set,
 * messages are flagged asynchronous so synchronization barriers on the looper do not hold them
 * back.
 */
package app.scheduler;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.plugins.RxJavaPlugins;

/**
 * Schedules actions to execute asynchronously on an Android
 * {@link Handler} thread.
 */
public final class HandlerScheduler extends Scheduler {

    public final Handler handler;

    public final boolean async;

    public HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(handler, async);
    }

    @Override
    public Disposable scheduleDirect(Runnable run, long delay,
                                            TimeUnit unit) {
        if (run == null) {
            throw new NullPointerException("run == null");
        }
        if (unit == null) {
            throw new NullPointerException("unit == null");
        }

        // Lets any RxJavaPlugins hook wrap the task before posting. The wrapped runnable is the
        // one that later runs and can be removed.
        run = RxJavaPlugins.onSchedule(run);

        ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
        // Message.obtain with a callback makes the handler run the ScheduledRunnable directly
        // instead of calling handleMessage. No token is set here, so a worker's dispose never
        // removes this message.
        Message message = Message.obtain(handler, scheduled);
        if (async) {
            message.setAsynchronous(true);
        }
        // TimeUnit.toMillis truncates, so sub-millisecond delays are lost. For example, a delay of
        // 500 microseconds becomes 0 ms, and the task is posted to run as soon as possible.
        handler.sendMessageDelayed(message, unit.toMillis(delay));
        return scheduled;
    }

    public static final class HandlerWorker extends Worker {

        public final Handler handler;
        public final boolean async;

        /**
         * Volatile so that a dispose on one thread is seen by schedule running on another, which
         * the check made after posting depends on.
         */
        public volatile boolean disposed;

        public HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) {
                throw new NullPointerException("run == null");
            }
            if (unit == null) {
                throw new NullPointerException("unit == null");
            }

            // A disposed worker posts nothing and hands back an already-disposed disposable.
            if (disposed) {
                return Disposables.disposed();
            }

            run = RxJavaPlugins.onSchedule(run);

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);

            Message message = Message.obtain(handler, scheduled);
            message.obj = this; // Used as token for batch disposal of this worker's runnables.

            if (async) {
                message.setAsynchronous(true);
            }

            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // Re-check disposed state for removing in case we were racing a call to dispose().
            if (disposed) {
                handler.removeCallbacks(scheduled);
                return Disposables.disposed();
            }

            return scheduled;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void dispose() {
            disposed = true;
            // Removes every pending message whose obj is this worker, covering all runnables it
            // posted that have not yet run. Messages posted through scheduleDirect carry no token
            // and are not affected.
            handler.removeCallbacksAndMessages(this /* token */);
        }
    }

    public static final class ScheduledRunnable implements Runnable, Disposable {

        public final Handler handler;
        public final Runnable runnable;

        public volatile boolean disposed; // Tracked solely for isDisposed().

        public ScheduledRunnable(Handler handler, Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void dispose() {
            // Since the handler removes the runnable on dispose, we track our own disposed state.
            handler.removeCallbacks(this);
            disposed = true;
        }

        @Override
        public void run() {
            // Catching every Throwable and handing it to RxJavaPlugins.onError keeps a failing
            // task from throwing out of the handler's message loop.
            try {
                runnable.run();
            } catch (Throwable t) {
                RxJavaPlugins.onError(t);
            }
        }
    }
}
