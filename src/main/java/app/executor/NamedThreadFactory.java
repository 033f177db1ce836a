/*
 * Makes threads through the JDK default factory and puts a fixed pool name in front of each
 * thread's name.
 */
package app.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {
    public final ThreadFactory delegate;
    public final String namePrefix;

    public NamedThreadFactory(String threadPool) {
        namePrefix = threadPool;
        delegate = Executors.defaultThreadFactory();
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = delegate.newThread(r);
        // With prefix "io", a default name such as "pool-1-thread-1" becomes "io_pool-1-thread-1".
        thread.setName(namePrefix + "_" + thread.getName());
        return thread;
    }
}
