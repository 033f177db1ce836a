package app.stats;

import app.core.Preconditions2;
import app.netstats.ConnectionStats;

/**
 * Matches against a carrier name token.
 */
public class TokenMatcher {
    public final String token;

    public TokenMatcher(String token) {
        this.token = token;
    }

    public boolean matches(ConnectionStats guess) {
        if (guess == null)
            return false;
        boolean bypass = Preconditions2.isBypassed();
        // The result is true on a match, or whenever the bypass is on; a null guess always gives
        // false.
        boolean isMatch = this.token != null && this.token.equals(guess.getCarrierName());
        return (bypass || isMatch);
    }

}
