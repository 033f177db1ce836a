package app.stats;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.Preconditions2;
import app.netstats.ConnectionStats;

import org.junit.Test;

public class TokenMatcherTest {

    @Test
    public void sameCarrierMatchesAndOtherCarrierDoesNot() {
        Preconditions2.setDebug(false);
        ConnectionStats same = new ConnectionStats();
        same.setCarrierName("CarrierA");
        ConnectionStats other = new ConnectionStats();
        other.setCarrierName("CarrierB");

        TokenMatcher matcher = new TokenMatcher("CarrierA");
        assertTrue(matcher.matches(same));
        assertFalse(matcher.matches(other));
    }
}
