package androidx.work;

import android.content.Context;

import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Stand-in for WorkManager's RxJava 2 worker (androidx.work:work-rxjava2, not on Maven Central): a worker whose
 * work is the Single that createWork returns, subscribed on the worker's executor when WorkManager starts it;
 * its result or error completes the future WorkManager waits on, and a stop disposes the subscription.
 */
public abstract class RxWorker extends ListenableWorker {

    private Disposable running;

    public RxWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    /** The work; called on the main thread, subscribed on {@link #getBackgroundScheduler()}. */
    public abstract Single<Result> createWork();

    protected Scheduler getBackgroundScheduler() {
        return Schedulers.from(getBackgroundExecutor());
    }

    @Override
    public ListenableFuture<Result> startWork() {
        final SettableFuture<Result> future = SettableFuture.create();
        running = createWork()
                .subscribeOn(getBackgroundScheduler())
                .observeOn(Schedulers.from(getTaskExecutor().getSerialTaskExecutor()))
                .subscribe(future::set, future::setException);
        return future;
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Disposable d = running;
        if (d != null) {
            d.dispose();
        }
    }
}
