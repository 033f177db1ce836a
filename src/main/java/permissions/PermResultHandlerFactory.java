package permissions;

import android.Manifest;
import android.content.pm.PackageManager;

import com.velledex.utilities.logging.MoboLogger;

import javax.inject.Inject;

import org.slf4j.Logger;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * Makes the handlers that record the user's answers to the app's permission requests: a location
 * permission's answer goes into its "denied" preference (read by the location features), every
 * answer is logged.
 */
public class PermResultHandlerFactory {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PermResultHandlerFactory.class.getSimpleName());

    private final PreferenceApi prefs;

    @Inject
    public PermResultHandlerFactory(PreferenceApi prefs) {
        this.prefs = prefs;
    }

    public RequestPermissionResultHandler create(final String permission) {
        return new RequestPermissionResultHandler() {
            @Override
            public String getPermission() {
                return permission;
            }

            @Override
            public void onPermissionResult(int requestCode, String perm, int result) {
                boolean denied = result != PackageManager.PERMISSION_GRANTED;
                LOGGER.warn("PERM: result permission={} denied={}", perm, denied);
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(perm)) {
                    prefs.putBoolean(PrefKey.FINE_LOCATION_PERMISSION_DENIED, denied);
                } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(perm)) {
                    prefs.putBoolean(PrefKey.COARSE_LOCATION_PERMISSION_DENIED, denied);
                }
            }
        };
    }
}
