package app.proxy;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Variant for configurations that hold the proxy in a proxySettings enum plus
 * linkProperties.mHttpProxy, not in flat fields.
 */
public class LinkPropertiesProxyMethod extends WifiProxyMethod {


    @Override
    public ProxyResult describeProxy(WifiConfiguration wcf) {
        ProxyResult result = new ProxyResult();
        try {
            Field f = wcf.getClass().getField("proxySettings");
            // The raw Class cast lets Enum.valueOf resolve the NONE constant without compile-time
            // access to the enum type. Identity comparison works because enum constants are
            // singletons.
            if (f.get(wcf) == Enum.valueOf((Class) f.getType(), "NONE")) {
                result.message = "Proxy not set";
                return result;
            }

            Object linkProperties = wcf.getClass().getField("linkProperties").get(wcf);
            // mHttpProxy is non-public, so it is found among declared fields and opened with
            // setAccessible.
            f = findField(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
            f.setAccessible(true);

            Object mHttpProxy = f.get(linkProperties);
            if (mHttpProxy == null) {
                result.message = "Proxy not set";
            } else {
                f = findField(mHttpProxy.getClass().getDeclaredFields(), "mHost");
                f.setAccessible(true);
                String mHost = (String) f.get(mHttpProxy);

                f = findField(mHttpProxy.getClass().getDeclaredFields(), "mPort");
                f.setAccessible(true);
                Integer mPort = (Integer) f.get(mHttpProxy);

                f = findField(mHttpProxy.getClass().getDeclaredFields(), "mExclusionList");
                f.setAccessible(true);
                String mExcl = (String) f.get(mHttpProxy);

                result.succeed("Proxy set: "+mHost+":"+mPort+","+mExcl);
            }
        } catch (Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }


    /**
     * Only NONE and STATIC settings are understood; any other value returns false. Unlike the
     * parent class, the host is compared unquoted.
     */
    @Override
    public boolean isProxySet(WifiConfiguration wcf, String proxyHost, int proxyPort) {
        try {
            Field f = wcf.getClass().getField("proxySettings");

            Object ps = f.get(wcf);
            if (ps == Enum.valueOf((Class) f.getType(), "NONE")) {
                return proxyHost == null;
            }

            if (ps == Enum.valueOf((Class) f.getType(), "STATIC")) {


                Object linkProperties = wcf.getClass().getField("linkProperties").get(wcf);
                f = findField(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
                f.setAccessible(true);

                Object mHttpProxy = f.get(linkProperties);
                if (mHttpProxy == null) {
                    return proxyHost == null;
                }

                f = findField(mHttpProxy.getClass().getDeclaredFields(), "mHost");
                f.setAccessible(true);
                String mHost = (String) f.get(mHttpProxy);

                f = findField(mHttpProxy.getClass().getDeclaredFields(), "mPort");
                f.setAccessible(true);
                Integer mPort = (Integer) f.get(mHttpProxy);

                // A null mPort would throw on intValue; the catch then reports false.
                return mHost != null && mHost.equals(proxyHost) && mPort.intValue() == proxyPort;

            }
        } catch (Exception e) {
            Log.e("ProxyMethod", String.valueOf(e.getMessage()));
            return false;
        }
        return false;
    }


    @Override
    public ProxyResult setProxy(WifiConfiguration wcf, String proxyHost, int proxyPort, String bypassPorts) {
        ProxyResult result = new ProxyResult();
        try {
            Field f = wcf.getClass().getField("proxySettings");
            // Selecting STATIC first means the linkProperties proxy is the one that takes effect.
            if (proxyHost != null) {

                f.set(wcf, Enum.valueOf((Class) f.getType(), "STATIC"));

                Object linkProperties = wcf.getClass().getField("linkProperties").get(wcf);
                f = findField(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
                f.setAccessible(true);


                Object mHttpProxy = f.get(linkProperties);
                // With no proxy object yet, one is built through its (String, int, String)
                // constructor. The field is then read again so the update below works on the
                // stored instance.
                if (mHttpProxy == null) {
                    Class<?> c = f.getType();
                    Constructor<?> constructor = c.getConstructor(String.class, int.class, String.class);
                    Object proxyProperties = constructor.newInstance(proxyHost, proxyPort, "");
                    f.set(linkProperties, proxyProperties);

                    mHttpProxy = f.get(linkProperties);
                }

                if (mHttpProxy != null) {
                    f = findField(mHttpProxy.getClass().getDeclaredFields(), "mHost");
                    f.setAccessible(true);
                    f.set(mHttpProxy, proxyHost);

                    f = findField(mHttpProxy.getClass().getDeclaredFields(), "mPort");
                    f.setAccessible(true);
                    f.set(mHttpProxy, proxyPort);

                    f = findField(mHttpProxy.getClass().getDeclaredFields(), "mExclusionList");
                    f.setAccessible(true);
                    // Unlike the new-object path, which starts with an empty list, existing proxy
                    // objects get bypassPorts as their exclusion list.
                    f.set(mHttpProxy, bypassPorts);

                    result.succeed(String.format("Proxy set: %s, %s:%d, %s", wcf.SSID, proxyHost, proxyPort, bypassPorts));
                }
            } else {
                // Already NONE: nothing is written, but the call still reports success.
                if (Enum.valueOf((Class) f.getType(), "NONE").equals(f.get(wcf))) {
                    result.succeed("Proxy not set");
                } else {
                    f.set(wcf, Enum.valueOf((Class) f.getType(), "NONE"));
                    result.succeed(("Proxy set: "));
                }
            }
        } catch (RuntimeException ex) {
            result.message = ex.getMessage();
        } catch (IllegalAccessException ex) {
            result.message = ex.getMessage();
        } catch (InstantiationException ex) {
            result.message = ex.getMessage();
        } catch (InvocationTargetException ex) {
            result.message = ex.getMessage();
        } catch (NoSuchFieldException ex) {
            result.message = ex.getMessage();
        } catch (NoSuchMethodException ex) {
            result.message = ex.getMessage();
        }
        return result;
    }
}
