package app.deeplink;

import java.util.Collections;
import java.util.Map;

/**
 * The handler of builds without activation links: it takes no link and leaves the typed activation
 * input to the other activation checks.
 */
public class NoOpDeeplinkHandler implements DeeplinkHandler {

    @Override
    public boolean handleUri(String uri) {
        return false;
    }

    @Override
    public void handleReferrerUrl(String referrerUrl) {
        // no link to take from a referrer
    }

    @Override
    public void handleDeeplink(Map extras) {
        // no link parameters are taken
    }

    @Override
    public boolean canHandle(Map extras) {
        return false;
    }

    /** Any input passes here; the authentication providers check it. */
    @Override
    public boolean isValid(String input) {
        return true;
    }

    @Override
    public Map getInputFields() {
        return Collections.emptyMap();
    }

    @Override
    public void clearState() {
        // nothing is kept
    }
}
