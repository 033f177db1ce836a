package com.velledex.common.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The compression proxy's forwarding settings. */
public class DataCompressionProxyForwardingConfigTest {

    @Test
    public void aRequestOfAnExcludedAppIsNotForwarded() {
        DataCompressionProxyForwardingConfig config = new DataCompressionProxyForwardingConfig();
        config.setExcludedApps(new String[] {"com\\.example\\.speedtest.*"});
        config.validate();
        assertTrue(config.isExcludedRequest("/", null, "com.example.speedtest.pro"));
        assertTrue(new DataCompressionProxyForwardingConfig(config).isExcludedRequest("/", null, "com.example.speedtest"));
        assertFalse(config.isExcludedRequest("/", null, "com.example.browser"));
    }
}
