package app.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.logging.MoboLogger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.dns2.ProxyApi;

/**
 * The screens' view of the auth providers that the {@link VpnManager} (the authenticator manager)
 * holds: whether they are ready, running something once they are, refreshing them, the account
 * the main screen shows, and the "upgrade required" dialog a provider's server can ask for.
 */
@Singleton
public class AuthManager {
    private static final Logger LOG = MoboLogger.INSTANCE.getLogger(AuthManager.class.getSimpleName());

    private final VpnManager vpnManager;

    @Inject
    public AuthManager(VpnManager vpnManager) {
        this.vpnManager = vpnManager;
    }

    /** The account (authenticator state) of the current session, for the main screen's settings. */
    public ProxyApi getAccount() {
        return vpnManager.getStatistics();
    }

    /**
     * Whether every auth provider is ready (VpnManager.isBusy answers this: true when all providers
     * report ready, and when there are none).
     */
    public boolean isAuthProviderReady() {
        return vpnManager.isBusy();
    }

    /**
     * Runs {@code callback} now when the providers are ready, otherwise hands it to the providers,
     * which call it back when their asynchronous request finished.
     */
    public void runWhenReady(SimpleCallbackAPI callback) {
        if (isAuthProviderReady()) {
            callback.callback(null);
        } else {
            LOG.warn("Auth: providers not ready, waiting");
            vpnManager.setCallback(callback);
        }
    }

    /** Asks every provider to check its account again; {@code force} skips their cached state. */
    public void refreshProviders(boolean force) {
        vpnManager.refreshAccount(force, null);
    }

    /** Tells the user this version is no longer supported and offers the store page of the app. */
    public void showUpgradeDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String title = LocalizedTextConfig.get(CustomizableStrings.notifUpgradeRequiredTitle);
        if (StringUtils.isEmpty(title)) {
            title = LocalizedTextConfig.get(CustomizableStrings.statusUpgradeRequired);
        }
        String message = LocalizedTextConfig.get(CustomizableStrings.notifUpgradeRequiredMessage);
        String button = LocalizedTextConfig.get(CustomizableStrings.notifUpgradeRequiredButtonText);
        LOG.warn("Auth: showing upgrade dialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(StringUtils.isEmpty(button) ? activity.getString(android.R.string.ok) : button,
                        (dialog, which) -> {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + activity.getPackageName())));
                            } catch (ActivityNotFoundException e) {
                                LOG.error("Auth: no store to upgrade from", e);
                            }
                        });
        if (!StringUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        builder.show();
    }
}
