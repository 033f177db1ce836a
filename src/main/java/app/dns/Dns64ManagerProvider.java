package app.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.exceptions.NotFoundException;

import app.accounts.VpnManager;
import app.cache3.ServerConfig;
import app.core.PrefKey;

/**
 * Hands out the DNS64 manager of each connection (Wi-Fi, cellular) and passes the engine's events
 * on to them (ConnectionTypeRouter).
 */
public interface Dns64ManagerProvider extends ServerConfig {

    /** A preference changed: each DNS64 manager checks whether discovery must run again. */
    void handleSession(PrefKey key, ValidAddressListener vpnListener);

    /** The tunnel starts: each DNS64 manager starts discovery. */
    void removeSession(ValidAddressListener vpnListener);

    /** The session manager the DNS64 managers ask whether discovery is needed. */
    void handleEvent(VpnManager sessionManager);

    /** @throws InvalidInputException for a connection type without DNS64 (not Wi-Fi or cellular) */
    Dns64Listener getSubHandler(ConnectionType connectionType) throws InvalidInputException;

    Dns64Listener findHandler(ConnectionType connectionType) throws InvalidInputException;

    /** The DNS64 manager of the current connection. */
    @Override
    Dns64Listener getCurrentSubHandler() throws NotFoundException;

    Dns64Listener getActive() throws NotFoundException;

    /** Stops the DNS64 managers. */
    void stop();

    /** Whether NAT64 prefixes are known on {@code connectionType}. */
    @Override
    boolean isAvailable(ConnectionType connectionType);
}
