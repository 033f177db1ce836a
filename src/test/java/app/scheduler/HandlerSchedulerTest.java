package app.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HandlerSchedulerTest {

    @After
    public void resetPlugins() {
        RxJavaPlugins.reset();
    }

    @Test
    public void observeOnMainThreadDeliversOnTheMainLooperAfterTheDelay() {
        List<String> seen = new ArrayList<>();
        Observable.just("a", "b").delay(50, TimeUnit.MILLISECONDS, MainThreadScheduler.mainThread())
                .subscribe(v -> seen.add(v + "@" + (Looper.myLooper() == Looper.getMainLooper())));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(seen.isEmpty());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(List.of("a@true", "b@true"), seen);
    }

    @Test
    public void disposingTheWorkerDropsWhatIsStillPending() {
        Scheduler.Worker worker = MainThreadScheduler.mainThread().createWorker();
        List<String> ran = new ArrayList<>();
        worker.schedule(() -> ran.add("first"), 10, TimeUnit.MILLISECONDS);
        worker.schedule(() -> ran.add("second"), 10, TimeUnit.MILLISECONDS);
        worker.dispose();
        worker.schedule(() -> ran.add("after"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(ran.isEmpty());
    }

    @Test
    public void disposingOneDirectTaskLeavesTheOthers() {
        List<String> ran = new ArrayList<>();
        Disposable d = MainThreadScheduler.mainThread().scheduleDirect(() -> ran.add("dropped"), 5, TimeUnit.MILLISECONDS);
        MainThreadScheduler.mainThread().scheduleDirect(() -> ran.add("kept"), 5, TimeUnit.MILLISECONDS);
        d.dispose();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(List.of("kept"), ran);
        assertTrue(d.isDisposed());
    }

    @Test
    public void aFailingTaskGoesToTheRxErrorHandler() {
        AtomicReference<Throwable> caught = new AtomicReference<>();
        RxJavaPlugins.setErrorHandler(caught::set);
        IllegalStateException boom = new IllegalStateException("boom");
        MainThreadScheduler.mainThread().scheduleDirect(() -> { throw boom; });
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(boom, caught.get());
    }
}
