package clientsession;

import com.velledex.utilities.exceptions.NotFoundException;

import app.accounts.VpnManager;
import app.cache3.ReportStateListener;
import app.core.PreferenceApi;
import app.deeplink.DeeplinkHandler;
import auth.provider.DeeplinkHandlerProvider;
import session.ClientSession;

/**
 * The session over the VPN manager: active while the manager's tunnel is connected; the account
 * comes from the account provider; ending it tells the statistics.
 */
public class ClientSessionImpl implements ClientSession {
    private final VpnManager vpnManager;
    private final PreferenceApi prefs;
    private final DeeplinkHandlerProvider accountProvider;
    private final ReportStateListener statistics;

    public ClientSessionImpl(VpnManager vpnManager, PreferenceApi prefs, DeeplinkHandlerProvider accountProvider,
                             ReportStateListener statistics) {
        this.vpnManager = vpnManager;
        this.prefs = prefs;
        this.accountProvider = accountProvider;
        this.statistics = statistics;
    }

    @Override
    public boolean isActive() {
        return vpnManager.isConnected();
    }

    @Override
    public DeeplinkHandler getAccount() throws NotFoundException {
        if (accountProvider == null) {
            throw new NotFoundException("No account provider");
        }
        return accountProvider.getHandler();
    }

    @Override
    public void end() {
        statistics.setActive(false);
    }
}
