package com.velledex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

/** Which platform the shared code runs on, and how it ends the process. */
public class PlatformTest {

    @After
    public void tearDown() {
        Platform.setOs(Platform.OperatingSystem.ANDROID);
        Platform.setExitHandler(null);
    }

    @Test
    public void androidAndChromeOsAreGoogle() {
        Platform.setOs(Platform.OperatingSystem.CHROMEOS);
        assertTrue(Platform.isGoogle());
        assertFalse(Platform.isApple());
        assertFalse(Platform.isOS(Platform.OperatingSystem.IOS_ANY));
        assertTrue(Platform.isOS(Platform.OperatingSystem.CHROMEOS));
        assertFalse(Platform.isOS(Platform.OperatingSystem.ANDROID));
    }

    @Test
    public void iosAnyMatchesEveryIosProcess() {
        Platform.setOs(Platform.OperatingSystem.IOS_PACKET_TUNNEL);
        assertTrue(Platform.isOS(Platform.OperatingSystem.IOS_ANY));
        assertTrue(Platform.isApple());
        assertTrue(Platform.isPacketTunnel());
        assertFalse(Platform.isAppleUI());
        assertEquals("ios", Platform.getOSName().toLowerCase());
    }

    @Test
    public void exitGoesThroughTheHandler() {
        AtomicReference<Throwable> reason = new AtomicReference<>();
        Platform.setExitHandler(reason::set);
        Platform.exit(7);
        assertNotNull(reason.get());
        assertTrue(reason.get().getMessage().contains("7"));
    }

    @Test
    public void unitTestRunIsMarkedByProperty() {
        String old = System.getProperty(Platform.UNIT_TEST_PROPERTY);
        try {
            System.setProperty(Platform.UNIT_TEST_PROPERTY, "true");
            assertTrue(Platform.isUnitTest());
            System.clearProperty(Platform.UNIT_TEST_PROPERTY);
            assertFalse(Platform.isUnitTest());
        } finally {
            if (old != null) System.setProperty(Platform.UNIT_TEST_PROPERTY, old);
        }
    }
}
