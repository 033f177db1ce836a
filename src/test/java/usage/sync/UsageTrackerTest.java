package usage.sync;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import app.identity.BlacklistStore;

public class UsageTrackerTest {

    @Test
    public void everyAdvanceReachesTheStoredOffset() throws Exception {
        final long[] offset = {0};
        // the stored offset only: count() reads it, prune(n) writes it
        BlacklistStore store = (BlacklistStore) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BlacklistStore.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "count": return offset[0];
                        case "prune": offset[0] = (Long) args[0]; return null;
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        UsageTracker tracker = new UsageTracker(store);

        for (int line = 0; line < 101; line++) {
            tracker.advance(11);
        }

        assertEquals(101 * 11, tracker.getOffset());   // persisted on the 101st call
    }
}
