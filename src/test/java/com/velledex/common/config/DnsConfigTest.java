package com.velledex.common.config;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The DNS protection settings of a configuration that configures none. */
public class DnsConfigTest {

    @Test
    public void aConfigWithoutMethodOrEntriesIsNotAvailable() {
        assertFalse(new DnsConfig().isAvailable());
    }
}
