package app.problemreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class DelayedTeardownTunnelTest {

    @After
    public void resetConfig() {
        MoboConfigInstance.reset();
    }

    @Test
    public void finishingThreadLeavesANewerDelayedTeardownCancellable() throws Exception {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);

        final DelayedTeardownTunnel.TeardownHandler.TeardownRequest first =
                new DelayedTeardownTunnel.TeardownHandler.TeardownRequest(false) { };
        final CountDownLatch inTeardown = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicReference<Thread> firstThread = new AtomicReference<>();
        DelayedTeardownTunnel tunnel = new DelayedTeardownTunnel(LoggerFactory.getLogger("test"), null,
                request -> {
                    if (request == first) {
                        firstThread.set(Thread.currentThread());
                        inTeardown.countDown();
                        try {
                            release.await();
                        } catch (InterruptedException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                },
                in -> Boolean.TRUE) { };

        tunnel.teardown(first);
        tunnel.cancelDelayedTeardown(false);   // wakes the first thread, which tears down now
        inTeardown.await();
        tunnel.teardown(new DelayedTeardownTunnel.TeardownHandler.TeardownRequest(false) { });
        Thread second = tunnel.teardownThread;
        assertNotNull(second);

        release.countDown();
        firstThread.get().join();

        assertSame(second, tunnel.teardownThread);
        tunnel.cancelDelayedTeardown(true);
        second.join();
    }

    @Test
    public void kickedThreadStaysKickedWhenANewDelayArrivesBeforeItWakes() throws Exception {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        MoboConfigInstance.setMoboConfig(config);

        final List<DelayedTeardownTunnel.TeardownHandler.TeardownRequest> tornDown = new CopyOnWriteArrayList<>();
        DelayedTeardownTunnel tunnel = new DelayedTeardownTunnel(LoggerFactory.getLogger("test"), null,
                tornDown::add, in -> Boolean.TRUE) { };
        DelayedTeardownTunnel.TeardownHandler.TeardownRequest first =
                new DelayedTeardownTunnel.TeardownHandler.TeardownRequest(false) { };

        tunnel.teardown(first);
        Thread firstThread = tunnel.teardownThread;
        synchronized (tunnel.lock) {   // the kicked thread cannot read its state until both calls are done
            tunnel.teardown(new DelayedTeardownTunnel.TeardownHandler.TeardownRequest(true) { });
            tunnel.teardown(new DelayedTeardownTunnel.TeardownHandler.TeardownRequest(false) { });
        }
        firstThread.join();

        assertFalse(tornDown.contains(first));
        Thread second = tunnel.teardownThread;
        tunnel.cancelDelayedTeardown(true);
        second.join();
    }
}
