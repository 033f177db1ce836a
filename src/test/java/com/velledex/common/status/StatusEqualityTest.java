package com.velledex.common.status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Feature statuses are equal by value (EqualsBuilder/HashCodeBuilder): arrays by content, a subclass's counts too. */
public class StatusEqualityTest {

    private static BlockStatus status(String text, long blocked) {
        BlockStatus s = new BlockStatus();
        s.setStatusText(text);
        s.setInterfaceAddrsWifi(new String[] {"192.168.1.5", "fe80::1"});
        s.setNumScanned(10);
        s.setNumBlocked(blocked);
        return s;
    }

    @Test
    public void equalValuesGiveEqualStatusesAndHashes() {
        assertEquals(status("Protected", 3), status("Protected", 3));
        assertEquals(status("Protected", 3).hashCode(), status("Protected", 3).hashCode());
        assertNotEquals(status("Protected", 3), status("Unprotected", 3));
        assertNotEquals(status("Protected", 3), status("Protected", 4));
    }
}
