package platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.core.PreferenceApi;
import client.ClientContext;
import prefs.ConnectionManagerBase;

/**
 * The network policy from Android's ConnectivityManager: the active network and its transport.
 */
public class NetworkPolicy implements ConnectionManagerBase {
    private final Context context;
    private final ClientContext clientContext;
    private final PreferenceApi prefs;

    public NetworkPolicy(Context context, ClientContext clientContext, PreferenceApi prefs) {
        this.context = context;
        this.clientContext = clientContext;
        this.prefs = prefs;
    }

    private NetworkCapabilities activeCapabilities() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    @Override
    public boolean isNetworkAvailable() {
        NetworkCapabilities caps = activeCapabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public boolean isWifiActive() {
        NetworkCapabilities caps = activeCapabilities();
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Override
    public boolean isCellularActive() {
        NetworkCapabilities caps = activeCapabilities();
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
