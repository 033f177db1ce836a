package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.After;
import org.junit.Test;

import app.core.PrefKey;
import app.core.PrefsHandler;

/** Preference defaults come from the loaded configuration; a write must match the default's type. */
public class SettingsDefaultsTest {

    private final String unitTestMode = System.setProperty(Platform.UNIT_TEST_PROPERTY, "true");

    @After
    public void tearDown() {
        MoboConfigInstance.setMoboConfig(null);
        if (unitTestMode == null) {
            System.clearProperty(Platform.UNIT_TEST_PROPERTY);
        } else {
            System.setProperty(Platform.UNIT_TEST_PROPERTY, unitTestMode);
        }
    }

    @Test
    public void defaultsFollowTheConfigAndWritesTheirType() {
        GlobalConfig global = new GlobalConfig();
        global.setDynamicCacheTotalSizePercentDefault(35);
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);

        SettingsDefaults defaults = new SettingsDefaults();
        assertEquals(35, defaults.getDefaultValue(PrefKey.CACHE_PERCENT).getDefaultInt());
        assertEquals("35", defaults.getDefaultValue(PrefKey.CACHE_PERCENTAGE_NEW).getDefaultString());
        assertEquals("", defaults.getDefaultValue(PrefKey.MMC_AGENT_GUID).getDefaultString());

        PrefsHandler validator = new PrefsHandler(defaults);
        assertTrue(validator.validate(PrefKey.CACHE_PERCENT, 80));
        assertFalse(validator.validate(PrefKey.CACHE_PERCENT, "80"));
        assertTrue(validator.validate(PrefKey.MMC_AGENT_GUID, null));
    }
}
