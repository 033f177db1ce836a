package app.core;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Scheduling of tasks through the program's task scheduler. */
public class TaskSchedulerTest {

    @Test
    public void repeatingTaskThatThrowsOnceRunsAgain() throws Exception {
        Preconditions2.setDebug(false);
        final CountDownLatch runs = new CountDownLatch(2);
        TaskScheduler2.TaskFuture task = TaskScheduler.INSTANCE.scheduleRepeating(new Runnable() {
            @Override
            public void run() {
                runs.countDown();
                if (runs.getCount() == 1) {
                    throw new IllegalStateException("first run fails");
                }
            }
        }, 0, 1000);
        try {
            assertTrue("the task runs again after it threw", runs.await(5, TimeUnit.SECONDS));
        } finally {
            task.cancel();
            TaskScheduler.INSTANCE.lastError = null;
        }
    }
}
