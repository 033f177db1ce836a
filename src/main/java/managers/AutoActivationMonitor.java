package managers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.velledex.common.config.ManagedConfigurationConfig;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

import activation.AutoActivationHelper;
import app.accounts.VpnManager;
import app.cache3.FlagListener;
import app.cache3.ManagedConfigActivationHelper;
import app.cache3.ManagedConfiguration;

/**
 * Activation without user input from the device management's configuration: the setup wizard
 * registers here and is told whenever the device gets or loses a network (or the VPN is on), so a
 * pending activation can be sent once a network is there. The activation itself is the managed
 * configuration's sign-in (ManagedConfigActivationHelper).
 */
@Singleton
public class AutoActivationMonitor implements AutoActivationHelper {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(AutoActivationMonitor.class.getSimpleName());

    private final Context context;
    private final VpnManager vpnManager;
    private final ManagedConfiguration managedConfig;
    private final ManagedConfigActivationHelper activation;
    private final List<FlagListener> listeners = new CopyOnWriteArrayList<>();
    private boolean watching;

    @Inject
    public AutoActivationMonitor(Context context, VpnManager vpnManager, ManagedConfiguration managedConfig,
                                 ManagedConfigActivationHelper activation) {
        this.context = context;
        this.vpnManager = vpnManager;
        this.managedConfig = managedConfig;
        this.activation = activation;
    }

    @Override
    public void register(FlagListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        startWatching();
    }

    @Override
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public boolean isEnabled() {
        return ManagedConfigurationConfig.isEnabledAndHasActivationValue(managedConfig) && !activation.isActivated();
    }

    @Override
    public void activate() {
        if (!isEnabled()) {
            LOG.info("auto activation: nothing to activate");
            return;
        }
        try {
            activation.startActivation(new SimpleCallbackAPI<Boolean>() {
                @Override
                public void callback(Boolean success) {
                    LOG.info("auto activation finished: {}", success);
                }
            });
        } catch (NotFoundException e) {
            LOG.warn("auto activation: no managed activation value");
        }
    }

    private synchronized void startWatching() {
        if (watching) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                notifyListeners(true);
            }

            @Override
            public void onLost(Network network) {
                notifyListeners(isNetworkAvailable());
            }
        });
        watching = true;
    }

    private void notifyListeners(boolean connected) {
        boolean flag = connected || vpnManager.isEnabled();
        for (FlagListener listener : listeners) {
            listener.onFlagChanged(flag);
        }
    }
}
