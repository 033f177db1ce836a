package app.core;

import java.util.concurrent.TimeoutException;

/** A value that can wait for an expected value to become true. By default
 waiting indefinitely but optionally with a timeout.
 */
public class BlockingValue<T> {
    public T value;

    public BlockingValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /**
     * Wakes every waiter so it re-tests its condition against the new value.
     */
    public synchronized T swapValue(T newValue) {
        T oldValue = value;
        value = newValue;
        notifyAll();
        return oldValue;
    }

    /** Sets the value and wakes every waiter, like swapValue. */
    public void set(T newValue) {
        swapValue(newValue);
    }

    public final boolean checkTimeout(long start, long wait) throws TimeoutException {
        // A wait of 0 or less never times out.
        if (wait > 0 && System.currentTimeMillis() > start + wait) {
            throw new TimeoutException("Wait timed out after "+wait);
        }
        return false;
    }

    /**
     * Does not timeout.
     */
    public synchronized T await(ValueGetter resultFunc) throws InterruptedException, TimeoutException {
        return awaitTimeout(resultFunc, 0);
    }

    public synchronized T awaitTimeout(ValueGetter resultFunc, long timeout) throws InterruptedException, TimeoutException {
        long start = System.currentTimeMillis();
        // Re-tests after every wakeup, including spurious ones. wait(0) blocks until swapValue
        // notifies.
        while (!(Boolean)resultFunc.func(value)) {
            if (checkTimeout(start, timeout)) {
                break;
            }
            wait(timeout);
        }
        return value;
    }
}
