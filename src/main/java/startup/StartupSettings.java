package startup;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Process settings applied once the engine's local proxy server is up (CacheInitializer.initComponent):
 * the process's own HTTP(S) traffic that uses the default proxy selection (web views, URL
 * connections opened without an explicit proxy) goes through the local proxy on its port, so it
 * is cached and optimised like the rest of the device's traffic. The engine's own clients opt out
 * with {@code Proxy.NO_PROXY} (DefaultHttpEngine).
 */
public final class StartupSettings {

    public static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(StartupSettings.class.getSimpleName());

    public static final String LOCAL_HOST = "127.0.0.1";
    /** Hosts never sent through the local proxy: the proxy itself. */
    public static final String NON_PROXY_HOSTS = "localhost|127.*|[::1]";

    private StartupSettings() {
    }

    /** Points the process's default proxy at the local proxy server; a port of 0 or less (no server) clears it. */
    public static void apply(int proxyPort) {
        if (proxyPort > 0) {
            String port = Integer.toString(proxyPort);
            System.setProperty("http.proxyHost", LOCAL_HOST);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", LOCAL_HOST);
            System.setProperty("https.proxyPort", port);
            System.setProperty("http.nonProxyHosts", NON_PROXY_HOSTS);
            LOGGER.info("Local proxy applied: {}:{}", LOCAL_HOST, port);
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            LOGGER.info("No local proxy port ({}), default proxy cleared", proxyPort);
        }
    }
}
