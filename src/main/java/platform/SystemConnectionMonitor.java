package platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.utilities.SimpleCallbackAPI;

import java.util.concurrent.CopyOnWriteArrayList;

import app.cache2.ConnectionMonitor;
import app.core.ConnectionInfo;
import app.core.SecuritySubType;

/**
 * The active network as Android's ConnectivityManager reports it at each call, for code that runs
 * before (or without) the engine's own connection tracking: its type, whether it is connected and
 * metered. Listeners are kept for the callers that register, and told nothing on their own: this
 * monitor does not follow changes.
 */
public class SystemConnectionMonitor implements ConnectionMonitor {
    private final Context context;
    private final CopyOnWriteArrayList<SimpleCallbackAPI> listeners = new CopyOnWriteArrayList<>();
    private volatile long lastCheckedTime;

    public SystemConnectionMonitor(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private NetworkCapabilities capabilities() {
        lastCheckedTime = System.currentTimeMillis();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        Network network = cm.getActiveNetwork();
        return network == null ? null : cm.getNetworkCapabilities(network);
    }

    @Override
    public ConnectionInfo getCurrentConnection() {
        return new ConnectionInfo(getConnectionType(), null, SecuritySubType.NOT_APPLICABLE);
    }

    @Override
    public boolean isConnected() {
        NetworkCapabilities caps = capabilities();
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public ConnectionType getConnectionType() {
        NetworkCapabilities caps = capabilities();
        if (caps == null) {
            return ConnectionType.NONE;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return ConnectionType.WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return ConnectionType.CELLULAR;
        }
        return ConnectionType.NONE;
    }

    @Override
    public boolean isMetered() {
        NetworkCapabilities caps = capabilities();
        return caps != null && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    @Override
    public long getLastCheckedTime() {
        return lastCheckedTime;
    }

    @Override
    public void addListener(SimpleCallbackAPI l) {
        listeners.addIfAbsent(l);
    }

    @Override
    public void removeListener(SimpleCallbackAPI l) {
        listeners.remove(l);
    }
}
