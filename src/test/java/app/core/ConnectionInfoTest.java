package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The connection slots DcpCacheState keeps: what makes two slots the same, and what a slot may hold. */
public class ConnectionInfoTest {

    private final List<Throwable> reported = new ArrayList<>();

    @After
    public void tearDown() {
        Preconditions2.setAssertHandler(null);
    }

    @Test
    public void slotMatchesTypeSubTypeAndSecurity() {
        ConnectionInfo wifi = new ConnectionInfo(ConnectionType.WIFI, "NON_SECURED", SecuritySubType.OPEN);
        assertTrue(wifi.matches(ConnectionType.WIFI, "NON_SECURED", SecuritySubType.OPEN));
        assertFalse(wifi.matches(ConnectionType.WIFI, "NON_SECURED", SecuritySubType.SECURED));
        assertFalse(wifi.matches(ConnectionType.WIFI, null, SecuritySubType.OPEN));
        assertFalse(wifi.isSecured());
        assertTrue(new ConnectionInfo(ConnectionType.WIFI, null, SecuritySubType.SECURED).isSecured());
    }

    @Test
    public void onlyWifiCarriesSecurity() {
        Preconditions2.setAssertHandler(reported::add);
        new ConnectionInfo(ConnectionType.WIFI, null, SecuritySubType.SECURED).validate();
        new ConnectionInfo(ConnectionType.CELLULAR, "LTE", SecuritySubType.NOT_APPLICABLE).validate();
        assertTrue(reported.isEmpty());

        new ConnectionInfo(ConnectionType.CELLULAR, "LTE", SecuritySubType.OPEN).validate();
        assertEquals(1, reported.size());
        assertEquals("Security OPEN on a CELLULAR connection", reported.get(0).getMessage());
    }

    @Test
    public void noConnectionIsNotConnected() {
        ConnectionInfo none = new ConnectionInfo();
        assertTrue(none.hasType(ConnectionType.NONE));
        assertFalse(none.isConnected());
        assertEquals(none, new ConnectionInfo());
        assertFalse(none.equals(new ConnectionInfo(ConnectionType.NONE, null, SecuritySubType.NOT_APPLICABLE, "x", true)));
    }
}
