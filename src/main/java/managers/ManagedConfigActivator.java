package managers;

import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.accounts.VpnManager;
import app.cache3.FlagListener;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.deeplink.DeeplinkHandler;
import app.deeplink.NoOpDeeplinkHandler;
import app.otp.ActivationController;
import auth.provider.DeeplinkHandlerProvider;
import setupwizard.ActivationLink;
import setupwizard.InputField;

/**
 * Activation from the device management (MDM): the activation value the managed configuration
 * holds under the configured activation key is the activation link of an activation as the setup
 * wizard starts it (ActivationController.startActivation with its input fields), in the background:
 * no dashboard, and a failed input is cleared. The app counts as activated once the VPN manager is
 * enabled with a user id.
 */
@Singleton
public class ManagedConfigActivator implements ManagedConfigActivationHelper {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(ManagedConfigActivator.class.getSimpleName());

    private final PreferenceApi prefs;
    private final VpnManager vpnManager;
    private final ManagedConfiguration managedConfig;
    private final DeeplinkHandlerProvider deeplinkHandlers;

    @Inject
    public ManagedConfigActivator(PreferenceApi prefs, VpnManager vpnManager, ManagedConfiguration managedConfig,
                                  DeeplinkHandlerProvider deeplinkHandlers) {
        this.prefs = prefs;
        this.vpnManager = vpnManager;
        this.managedConfig = managedConfig;
        this.deeplinkHandlers = deeplinkHandlers;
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
        Map<String, InputField> inputFields = new HashMap<>();
        inputFields.put("activationLink", new ActivationLink(input));
        if (!ManagedConfigurationConfig.canDoManagedConfigActivation(inputFields)) {
            throw new NotFoundException("No managed activation value");
        }
        if (isActivated()) {
            return false;
        }
        DeeplinkHandler deeplinkHandler;
        try {
            deeplinkHandler = deeplinkHandlers.getHandler();
        } catch (NotFoundException e) {
            deeplinkHandler = new NoOpDeeplinkHandler(); // no provider takes links: the providers check the input
        }
        LOG.info("MDM: activating with the managed value");
        ActivationController.setActivationInput(prefs, input); // as the wizard's activation step stores it
        new ActivationController(prefs, vpnManager, deeplinkHandler, null, new ArrayList<FlagListener>())
                .startActivation(inputFields, false, true, callback);
        return true;
    }
}
