package session;

import com.velledex.utilities.exceptions.NotFoundException;

import app.deeplink.DeeplinkHandler;

/**
 * The client's session with its account: whether the VPN session is up and the account's deep
 * link handler.
 */
public interface ClientSession {

    boolean isActive();

    DeeplinkHandler getAccount() throws NotFoundException;

    /** Ends the session: the statistics stop counting it as active. */
    void end();
}
