/*
 * Creates daemon threads in one thread group named after the prefix, each given the configured
 * priority and a numbered name such as prefix-1, prefix-2.
 */
package app.otp;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
	
	public final String namePrefix;
    public AtomicInteger threadCounter = new AtomicInteger(1);
    public ThreadGroup threadGroup;
    public final int priority;

    public NamedThreadFactory(String namePrefix, int priority) {
        this.namePrefix = namePrefix;
        this.priority = priority;
        this.threadGroup = new ThreadGroup(namePrefix);
    }

    @Override
	public Thread newThread(Runnable r) {
        Thread t = new Thread(this.threadGroup, r);
        // getAndIncrement is atomic, so concurrent calls never get the same number, and numbering
        // starts at 1.
        t.setName(this.namePrefix + "-" + this.threadCounter.getAndIncrement());
        t.setPriority(this.priority);
        t.setDaemon(true);
        return t;
    }
}
