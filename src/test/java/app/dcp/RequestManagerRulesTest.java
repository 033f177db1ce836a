package app.dcp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

import app.core.ConnectionManager;

/** The host lists the proxy keeps for connections it tunnels (CONNECT). */
public class RequestManagerRulesTest {

    @Test
    public void clientClosingRightAfterTheConnectAnswerTogglesTheHostOnTheWhitelist() throws Exception {
        RequestManager manager = RequestManagerPassThroughTest.newManager(Files.createTempDirectory("rules").toFile(),
                RequestManagerPassThroughTest.stub(ConnectionManager.class, Map.of()));
        manager.onTunnelBytes(0, "tls.example", "src");
        assertTrue(manager.isWhitelisted(" TLS.example "));
        manager.onTunnelBytes(0, "tls.example", "src");
        assertFalse(manager.isWhitelisted("tls.example"));
        manager.onTunnelBytes(120, "tls.example", "src");   // data went through: nothing changes
        assertFalse(manager.isWhitelisted("tls.example"));
    }

    @Test
    public void blacklistedHostIsNeverWhitelisted() throws Exception {
        RequestManager manager = RequestManagerPassThroughTest.newManager(Files.createTempDirectory("rules").toFile(),
                RequestManagerPassThroughTest.stub(ConnectionManager.class, Map.of()));
        manager.addWhitelistHosts(new String[]{"a.example", "b.example"});
        manager.setBlacklistHosts(new String[]{"a.example"});
        assertFalse(manager.isWhitelisted("a.example"));
        assertTrue(manager.isWhitelisted("b.example"));
        manager.onTunnelBytes(0, "a.example", "src");
        assertFalse(manager.isWhitelisted("a.example"));
    }
}
