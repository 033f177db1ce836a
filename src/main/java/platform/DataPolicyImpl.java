package platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import app.core.PrefKey;
import app.core.PreferenceApi;
import client.ClientContext;
import prefs.DataPolicy;

/**
 * The data policy from Android's ConnectivityManager (Data Saver, metered networks) and
 * TelephonyManager (roaming).
 */
public class DataPolicyImpl implements DataPolicy {
    private final Context context;
    private final ClientContext clientContext;
    private final PreferenceApi prefs;

    public DataPolicyImpl(Context context, ClientContext clientContext, PreferenceApi prefs) {
        this.context = context;
        this.clientContext = clientContext;
        this.prefs = prefs;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public boolean isBackgroundDataRestricted() {
        ConnectivityManager cm = connectivity();
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    @Override
    public boolean isActiveNetworkMetered() {
        ConnectivityManager cm = connectivity();
        return cm != null && cm.isActiveNetworkMetered();
    }

    @Override
    public boolean isRoaming() {
        ConnectivityManager cm = connectivity();
        if (cm != null && cm.getActiveNetwork() != null) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
            }
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    @Override
    public boolean isOptimizationAllowed() {
        return !prefs.isPrefEnabled(PrefKey.OPTIMIZATION_ROAMING_ONLY) || isRoaming();
    }
}
