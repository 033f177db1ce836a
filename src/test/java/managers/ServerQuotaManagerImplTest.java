package managers;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Test;

import app.core.PrefKey;
import app.core.PreferenceApi;
import dataaccess.ServerQuotaStore;

public class ServerQuotaManagerImplTest {

    /** The quota row the store keeps; every write is counted. */
    static class Row {
        long quota;
        int writes;
    }

    static ServerQuotaStore store(Row row) {
        return (ServerQuotaStore) Proxy.newProxyInstance(ServerQuotaStore.class.getClassLoader(),
                new Class[]{ServerQuotaStore.class}, (p, m, a) -> {
                    if (m.getName().equals("getRemainingQuota")) {
                        return row.quota;
                    }
                    if (m.getName().equals("setServerQuota")) {
                        row.quota = (Long) a[0];
                        row.writes++;
                    }
                    return null;
                });
    }

    static PreferenceApi prefs(long maxQuota) {
        return (PreferenceApi) Proxy.newProxyInstance(PreferenceApi.class.getClassLoader(),
                new Class[]{PreferenceApi.class}, (p, m, a) -> {
                    if (m.getName().equals("readLong") && a[0] == PrefKey.DCP_MAX_SERVER_QUOTA) {
                        return maxQuota;
                    }
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    /** Responses count the quota down in memory; the aggregator's flush writes it once. */
    @Test
    public void countsDownInMemoryAndFlushesOnce() throws Exception {
        Row row = new Row();
        row.quota = 1000;
        ServerQuotaManagerImpl quota = new ServerQuotaManagerImpl(store(row), prefs(0));

        assertEquals(700, quota.addRemaining(-300));
        assertEquals(0, quota.addRemaining(-5000));
        assertEquals(0, row.writes);
        quota.flush();
        quota.flush();

        assertEquals(0, row.quota);
        assertEquals(1, row.writes);
    }

    /** A granted quota is written at once and capped at the configured maximum. */
    @Test
    public void setQuotaIsCappedAndWritten() throws Exception {
        Row row = new Row();
        ServerQuotaManagerImpl quota = new ServerQuotaManagerImpl(store(row), prefs(500));

        quota.setRemaining(2000);

        assertEquals(500, quota.getRemaining());
        assertEquals(500, row.quota);
    }
}
