package app.proxy;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reads and writes the proxy through the public proxyEnabled, proxyHost and proxyPort fields of
 * WifiConfiguration, found by reflection.
 */
public class WifiProxyMethod extends WifiProxyBase {

    @Override
    public ProxyResult describeProxy(WifiConfiguration wcf) {
        ProxyResult result = new ProxyResult();
        try {
            Field f = wcf.getClass().getField("proxyEnabled");
            f.setAccessible(true);
            // Unboxing a null Boolean or an absent field throws; the catch keeps the failure in
            // the result message.
            Boolean enabled = (Boolean) f.get(wcf);

            f = wcf.getClass().getField("proxyHost");
            f.setAccessible(true);
            String ph = (String) f.get(wcf);

            f = wcf.getClass().getField("proxyPort");
            f.setAccessible(true);
            Integer pp = (Integer) f.get(wcf);

            if (enabled) {
                result.succeed("Proxy set: "+ph+":"+pp);
            } else {
                result.succeed("Proxy not set");
            }
        } catch (Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }


    /**
     * A null proxyHost asks "is the proxy off?". Otherwise host and port must both match. The host
     * is stored wrapped in double quotes, so "proxy.local" is compared as "\"proxy.local\"".
     */
    @Override
    public boolean isProxySet(WifiConfiguration wcf, String proxyHost, int proxyPort) {
        try {
            Field f = wcf.getClass().getField("proxyEnabled");
            boolean proxyEnabled = f.getBoolean(wcf);

            if (proxyEnabled) {

                if (proxyHost == null)
                    return false;

                String ph = (String) wcf.getClass().getField("proxyHost").get(wcf);
                int pp = wcf.getClass().getField("proxyPort").getInt(wcf);
                return ph != null && ph.equals("\"" + proxyHost + "\"") && proxyPort == pp;
            } else {
                return proxyHost == null;
            }
        } catch (Exception e) {
            // Any reflection failure counts as "not set" instead of propagating.
            Log.e("ProxyMethod", String.valueOf(e.getMessage()));
            return false;
        }
    }


    @Override
    public ProxyResult setProxy(WifiConfiguration wcf, String proxyHost, int proxyPort, String bypassPorts) {
        ProxyResult result = new ProxyResult();
        try {
            // A null proxyHost turns the proxy off. Only the enabled flag is cleared, so the old
            // host and port stay in the configuration.
            String msg;
            if (proxyHost != null) {
                Field f = wcf.getClass().getField("proxyEnabled");
                f.setAccessible(true);
                f.set(wcf, true);

                f = wcf.getClass().getField("proxyHost");
                f.setAccessible(true);
                // Quotes are added here to match the quoted form isProxySet compares against.
                f.set(wcf, "\"" + proxyHost + "\"");

                f = wcf.getClass().getField("proxyPort");
                f.setAccessible(true);
                f.set(wcf, proxyPort);


                f = wcf.getClass().getField("proxyExceptions");
                f.setAccessible(true);
                // bypassPorts is ignored here; exclusions are always reset to empty.
                f.set(wcf, "");
                msg = "Proxy set: "+wcf.SSID+" "+proxyHost+" "+proxyPort;
            } else {
                Field f = wcf.getClass().getField("proxyEnabled");
                f.setAccessible(true);
                f.set(wcf, false);
                msg = "Proxy set: "+wcf.SSID;
            }
            // Runs in both branches so the configuration is flagged as changed whether the proxy
            // was set or cleared.
            Field f = wcf.getClass().getField("isProxyUpdated");
            f.setAccessible(true);
            f.set(wcf, true);
            result.succeed(msg);
        } catch (Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }
}
