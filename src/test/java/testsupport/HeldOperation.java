package testsupport;

import com.valsaro.commonssdk.Operation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.ChannelKt;

/** An operation that holds the SDK processor's worker: it counts running down and waits for release. */
public final class HeldOperation extends Operation {
    private final CountDownLatch running;
    private final CountDownLatch release;

    public HeldOperation(CountDownLatch running, CountDownLatch release) {
        super("held", ChannelKt.Channel(1, BufferOverflow.SUSPEND, null));
        this.running = running;
        this.release = release;
    }

    @Override
    public void done() {
        running.countDown();
        try {
            release.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public Object sendResultOnCrash(Exception exception, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }

    @Override
    public Object sendResultOnException(Exception exception, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }

    @Override
    public Object sendResult(Object data, Continuation<? super Unit> continuation) {
        return Unit.INSTANCE;
    }
}
