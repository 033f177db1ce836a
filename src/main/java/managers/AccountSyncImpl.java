package managers;

import com.velledex.cacheengine.manager.UiHelper;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import app.accounts.VpnManager;
import app.cache3.ManagedConfiguration;
import app.core.PreferenceApi;
import auth.provider.DeeplinkHandlerProvider;

/**
 * Reads the managed account name (managed configuration key "username") and authenticates it
 * with the VPN manager unless the manager already holds that account.
 */
public class AccountSyncImpl implements AccountSync {
    public static final String KEY_USERNAME = "username";
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(AccountSyncImpl.class.getSimpleName());

    private final VpnManager vpnManager;
    private final ManagedConfiguration managedConfig;
    private final PreferenceApi prefs;
    private final UiHelper uiHelper;
    private final DeeplinkHandlerProvider accountProvider;

    public AccountSyncImpl(VpnManager vpnManager, ManagedConfiguration managedConfig, PreferenceApi prefs,
                           UiHelper uiHelper, DeeplinkHandlerProvider accountProvider) {
        this.vpnManager = vpnManager;
        this.managedConfig = managedConfig;
        this.prefs = prefs;
        this.uiHelper = uiHelper;
        this.accountProvider = accountProvider;
    }

    @Override
    public boolean sync() {
        final String username = managedConfig.getString(KEY_USERNAME, null);
        if (username == null || username.isEmpty()) {
            return false;
        }
        if (vpnManager.hasAccount(username)) {
            LOG.debug("managed account already present");
            return true;
        }
        vpnManager.authenticate(username, new SimpleCallbackAPI() {
            @Override
            public void callback(Object result) {
                LOG.info("managed account sign-in: {}", result);
            }
        });
        return true;
    }
}
