package com.velledex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

public class CIDRUtilsTest {

    @Test
    public void ipv4RangeIsMaskedAndInclusive() throws Exception {
        CIDRUtils cidr = new CIDRUtils("192.168.1.77/24");
        assertTrue(cidr.isIpv4());
        assertEquals(InetAddress.getByName("192.168.1.0"), cidr.getStartAddress());
        assertEquals(InetAddress.getByName("192.168.1.255"), cidr.getEndAddress());
        assertTrue(cidr.isInRange("192.168.1.0"));
        assertTrue(cidr.isInRange("192.168.1.255"));
        assertFalse(cidr.isInRange("192.168.2.0"));
        assertFalse(cidr.isInRange("192.168.0.255"));
        assertTrue(new CIDRUtils("10.0.0.1/32").isInRange("10.0.0.1"));
        assertFalse(new CIDRUtils("10.0.0.1/32").isInRange("10.0.0.2"));
    }

    @Test
    public void ipv6Range() throws Exception {
        CIDRUtils cidr = new CIDRUtils("2001:db8::/32");
        assertFalse(cidr.isIpv4());
        assertTrue(cidr.isInRange("2001:db8:ffff:ffff:ffff:ffff:ffff:ffff"));
        assertFalse(cidr.isInRange("2001:db9::1"));
        assertEquals(32, cidr.getPrefixLength());
    }

    @Test
    public void cidrWithoutPrefixIsRefused() {
        try {
            new CIDRUtils("10.0.0.1");
            fail();
        } catch (UnknownHostException expected) {
        }
    }
}
