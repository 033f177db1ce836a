package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.velledex.utilities.logging.MoboLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Proxy method that sets the global proxy through {@code ConnectivityManager}.
 */
public class ConnectivityProxyMethod extends ProxyMethod {
    /**
     * Shared logger for all three operations; enable and disable log at warn level so proxy
     * changes stand out in logs.
     */
    public static final Logger LOG = MoboLogger.INSTANCE
            .getLogger(ConnectivityProxyMethod.class.getName());

    /**
     * Removes the global proxy by setting an empty host and port 0.
     * 
     * @param ctx
     *            application context
     */
    public static void clearProxy(Context ctx) throws ProxyException {
        setProxy(ctx, "", 0, "");
    }

    /**
     * Sets the current global proxy.
     * 
     * @param ctx
     *            Application context
     * @param host
     *            Host name
     * @param port
     *            Port number
     * @param exclusionList
     *            Proxy exclusions
     */
    public static void setProxy(Context ctx, String host, int port, String exclusionList)
            throws ProxyException {
        applyProxy(ctx, host, port, exclusionList);
    }

    /**
     * Sets the current global proxy using {@code android.net.ProxyInfo}.
     * 
     */
    public static void applyProxy(Context ctx, String host, int port, String exclList)
            throws ProxyException {
        Class<?> connectivityClass = null;
        Class<?> proxyClass = null;
        try {
            connectivityClass = Class.forName("android.net.ConnectivityManager");
            LOG.debug("Build version (" + Build.VERSION.SDK_INT
                    + ") is > KITKAT using 'android.net.ProxyInfo'");
            // The inner try keeps a missing ProxyInfo apart from a missing ConnectivityManager, so
            // the two give different messages. Errors such as linkage failures are caught here
            // too, not only exceptions.
            try {
                proxyClass = Class.forName("android.net.ProxyInfo");
            } catch (ClassNotFoundException e) {
                throw new ProxyException("Proxy Properties not present.");
            } catch (RuntimeException e) {
                throw new ProxyException("Proxy Properties not available.");
            } catch (java.lang.Error e) {
                throw new ProxyException("Failed to access Proxy Properties.");
            }
        } catch (ClassNotFoundException e) {
            throw new ProxyException("Connectivity Manager not present.");
        }
        Constructor<?> proxiesCtr = null;
        try {
            // The (String, int, String) signature must match exactly; Integer.TYPE is the
            // primitive int, not Integer.
            proxiesCtr = proxyClass.getConstructor(new Class[] { String.class,
                    Integer.TYPE, String.class });
        } catch (NoSuchMethodException e) {
            throw new ProxyException("Unexpected Proxy Properties type encountered.");
        }
        proxiesCtr.setAccessible(true);
        Object proxyProps = null;
        try {
            // The int port is autoboxed; reflection unboxes it to fit the primitive parameter.
            proxyProps = proxiesCtr.newInstance(new Object[] { host, port, exclList });
        } catch (InstantiationException e) {
            throw new ProxyException("Unable to create Proxy Properties.", e);
        } catch (IllegalAccessException e) {
            throw new ProxyException("Unable to access Proxy Properties.", e);
        } catch (IllegalArgumentException e) {
            throw new ProxyException("Unexpected Proxy Properties initialization.", e);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside the constructor so its message and cause reach
            // the caller instead of the reflective wrapper.
            Throwable nested = e.getTargetException();
            if (nested != null) {
                throw new ProxyException("Unable to create Proxy Properties: " + nested.getMessage(),
                        nested);
            }
            throw new ProxyException("Unable to create Proxy Properties.", e);
        }

        ConnectivityManager mgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Method setProperties = null;
        try {
            // getDeclaredMethod only finds a method declared on ConnectivityManager itself, not an
            // inherited one.
            setProperties = connectivityClass.getDeclaredMethod("setGlobalProxy",
                    new Class[] { proxyClass });
        } catch (NoSuchMethodException e) {
            throw new ProxyException("Unexpected Proxy Properties method encountered.");
        }
        // set HttpProxy
        try {
            setProperties.invoke(mgr, new Object[] { proxyProps });
        } catch (IllegalAccessException e) {
            throw new ProxyException("Unable to access Proxy Properties setting.", e);
        } catch (IllegalArgumentException e) {
            throw new ProxyException("Unexpected Proxy Properties setting.", e);
        } catch (InvocationTargetException e) {
            Throwable nested = e.getTargetException();
            if (nested != null) {
                throw new ProxyException("Unable to set Proxy Properties setting: "
                        + nested.getMessage(), nested);
            }
            throw new ProxyException("Unable to set Proxy Properties setting.", e);
        }
    }

    /**
     * Never throws: every failure is logged and returned in ProxyResult.message with success left
     * false.
     */
    @Override
    public ProxyResult disable(Context ctx) {
        LOG.warn("disableProxy");
        ProxyResult result = new ProxyResult();
        try {
            clearProxy(ctx);
            result.success = true;
        } catch (ProxyException e) {
            LOG.error("Can't unset proxy: " + e.getMessage());
            result.message = e.getMessage();
        } catch (Exception e) {
            LOG.error("Can't unset proxy", e);
            result.message = e.getMessage();
            // Some exceptions carry no message of their own, so the cause's message is used to
            // keep the result readable.
            if (result.message == null && e.getCause() != null)
                result.message = e.getCause().getMessage();
        }
        return result;
    }

    /**
     * Skips the system call when the JVM properties already show this host and port. The exclusion
     * list is not compared, so a change that only touches exclusions is treated as already set.
     */
    @Override
    public ProxyResult enable(Context ctx, String host, int port, String exclList) {
        ProxyResult result = new ProxyResult();
        try {
            String curHost = System.getProperty("http.proxyHost");
            String curPort = System.getProperty("http.proxyPort");
            // Calling equals on host means a null host throws; the outer catch turns that into a
            // failed result.
            if (host.equals(curHost) && Integer.toString(port).equals(curPort)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("enableProxy: host=" + host + " port=" + port + " exclude=" + exclList);
                }
                // Success here means no change was made, not that the proxy was set again.
                result.succeed("Proxy already set: " );
            } else {
                LOG.warn("enableProxy: host=" + host + " port=" + port + " exclude=" + exclList);
                try {
                    setProxy(ctx, host, port, exclList);
                    result.succeed(String.format("Global proxy set: %s:%d,%s", host, port, exclList));
                } catch (ProxyException e) {
                    LOG.error("Can't unset proxy: " + e.getMessage());
                    result.message = e.getMessage();
                }
            }
        } catch (Exception e) {
            LOG.error("Can't set proxy", e);
            result.message = e.getMessage();
            if (result.message == null && e.getCause() != null)
                result.message = e.getCause().getMessage();
        }
        return result;
    }

    /**
     * Reports only JVM system properties, which can differ from the global setting. Unset
     * properties appear as "null", e.g. "null:null,  null".
     */
    @Override
    public ProxyResult getProxy(Context ctx) {
        ProxyResult result = new ProxyResult();
        try {
            String curHost = System.getProperty("http.proxyHost");
            String curPort = System.getProperty("http.proxyPort");
            String curExcl = System.getProperty("http.nonProxyHosts");
            result.succeed(String.format("%s:%s,  %s", curHost, curPort, curExcl));
        } catch (Exception e) {
            result.message = e.getMessage();
        }
        return result;
    }

}
