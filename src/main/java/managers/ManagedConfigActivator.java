package managers;

import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.accounts.VpnManager;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;
import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Activation from the device management (MDM): the activation value the managed configuration
 * holds under the configured activation key is handed to the VPN manager to sign in with. The app
 * counts as activated once the VPN manager is enabled with a user id.
 */
@Singleton
public class ManagedConfigActivator implements ManagedConfigActivationHelper {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ManagedConfigActivator.class.getSimpleName());

    private final PreferenceApi prefs;
    private final VpnManager vpnManager;
    private final ManagedConfiguration managedConfig;

    @Inject
    public ManagedConfigActivator(PreferenceApi prefs, VpnManager vpnManager, ManagedConfiguration managedConfig) {
        this.prefs = prefs;
        this.vpnManager = vpnManager;
        this.managedConfig = managedConfig;
    }

    @Override
    public boolean isActivated() {
        String userId = prefs.getString(PrefKey.USER_ID);
        return userId != null && !userId.isEmpty() && vpnManager.isEnabled();
    }

    /**
     * @return false when the app is activated already (nothing to do), true when the sign-in started
     * @throws NotFoundException when the managed configuration holds no activation value
     */
    @Override
    public boolean startActivation(final SimpleCallbackAPI<Boolean> callback) throws NotFoundException {
        String input = ManagedConfigurationConfig.getManagedConfigActivationInput(managedConfig);
        if (input == null || input.isEmpty()) {
            throw new NotFoundException("No managed activation value");
        }
        if (isActivated()) {
            return false;
        }
        LOG.info("MDM: activating with the managed value");
        vpnManager.authenticate(input, new SimpleCallbackAPI() {
            @Override
            public void callback(Object result) {
                callback.callback(result instanceof Boolean ? (Boolean) result : Boolean.valueOf(isActivated()));
            }
        });
        return true;
    }
}
