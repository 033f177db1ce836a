package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Wi-Fi privacy through the compression proxy announces protection changes as engine commands 400/401. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DcpWifiPrivacyManagerTest {
    private Application app;
    private GlobalConfig global;
    private DcpWifiPrivacyManager manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        System.setProperty(Platform.UNIT_TEST_PROPERTY, "true");
        MoboConfig config = new MoboConfig();
        global = new GlobalConfig();
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);
        manager = new DcpWifiPrivacyManager(app, null, TestFakes.prefs(new HashMap<>()), null, null, null, null);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.setMoboConfig(null);
    }

    private List<Intent> sent() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void protectionStartIsCommand400() {
        manager.onProtectionChanged(true);

        assertEquals(1, sent().size());
        assertEquals("com.velledex.cacheengine.ACTION_COMMAND", sent().get(0).getAction());
        assertEquals(400, sent().get(0).getIntExtra("com.velledex.cacheengine.command", -1));
    }

    @Test
    public void protectionStopIsAnnouncedOnlyWhenTheConfigAsks() {
        global.setSendDcpDisableBroadcast(false);
        manager.onProtectionChanged(false);
        assertEquals(0, sent().size());

        global.setSendDcpDisableBroadcast(true);
        manager.onProtectionChanged(false);
        assertEquals(401, sent().get(0).getIntExtra("com.velledex.cacheengine.command", -1));
    }
}
