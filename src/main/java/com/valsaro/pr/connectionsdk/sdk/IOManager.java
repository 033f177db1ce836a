package com.valsaro.pr.connectionsdk.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The single background thread the connection SDK does its disk and network work on. Busy while
 * any submitted task is queued or running.
 */
public final class IOManager {
    private static IOManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "csdk-io");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger pending = new AtomicInteger();

    private IOManager() {
    }

    public static synchronized IOManager getInstance() {
        if (instance == null) {
            instance = new IOManager();
        }
        return instance;
    }

    public void submit(Runnable task) {
        pending.incrementAndGet();
        executor.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    public static boolean getIOManagerBusy() {
        IOManager manager;
        synchronized (IOManager.class) {
            manager = instance;
        }
        return manager != null && manager.pending.get() > 0;
    }
}
