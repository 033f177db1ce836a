package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;

import org.junit.Test;

/** Which connection types count as a network, as cellular, and where Wi-Fi-only forwarding applies. */
public class ConnectionTypeRulesTest {

    @Test
    public void realNetworksAreConnected() {
        assertTrue(ConnectionInfo.isConnected(ConnectionType.WIFI));
        assertTrue(ConnectionInfo.isConnected(ConnectionType.CELLULAR));
        assertTrue(ConnectionInfo.isConnected(ConnectionType.ROAMING));
        assertFalse(ConnectionInfo.isConnected(ConnectionType.NONE));
        assertFalse(ConnectionInfo.isConnected(ConnectionType.ALL));
        assertFalse(ConnectionInfo.isConnected(null));
        assertFalse(ConnectionInfo.isSupported(ConnectionType.NA));
    }

    @Test
    public void roamingIsCellularAndOnlyWifiForwards() {
        assertTrue(ConnectionInfo.isCellularType(ConnectionType.ROAMING));
        assertFalse(ConnectionInfo.isMobile(ConnectionType.WIFI));
        assertTrue(ConnectionInfo.isForwardable(ConnectionType.WIFI));
        assertFalse(ConnectionInfo.isForwardable(ConnectionType.CELLULAR));
    }
}
