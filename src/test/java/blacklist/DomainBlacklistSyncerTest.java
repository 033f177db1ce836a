package blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import datasources.DomainStatsSource;

public class DomainBlacklistSyncerTest {

    private static final long TTL = 60_000;

    /** The calls the store makes on the blacklist database. */
    private final List<String> calls = new ArrayList<>();
    private final long[] blockedCutoff = {-1};
    private DomainBlacklistSyncer syncer;

    @Before
    public void setUp() {
        BlacklistConfig blacklist = new BlacklistConfig();
        blacklist.setAvailable(true);
        blacklist.setEnabled(true);
        blacklist.setTemporaryTTL(TTL);
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());
        config.getGlobal().setBlacklistConfig(blacklist);
        MoboConfigInstance.setMoboConfig(config);
        DomainStatsSource source = (DomainStatsSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DomainStatsSource.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (method.getName().equals("deleteBlockedItemsBefore")) {
                        blockedCutoff[0] = (Long) args[0];
                    }
                    return null;
                });
        // the store the program gives the syncer (CacheEngineModule.provideDomainBlacklist)
        syncer = new DomainBlacklistSyncer(new DomainStatsSyncer(source, null), null);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.setMoboConfig(null);
    }

    @Test
    public void updateKeepsTheBlockedItemsOfTheTimeToLive() {
        long before = System.currentTimeMillis();

        assertTrue(syncer.update());

        assertTrue(blockedCutoff[0] <= System.currentTimeMillis() - TTL);
        assertTrue(blockedCutoff[0] >= before - TTL);
    }

    @Test
    public void updateLeavesTheImportPositionAlone() {
        assertTrue(syncer.update());

        assertEquals(-1, calls.indexOf("setWorkingFilePosition"));
    }
}
