package startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StartupSettingsTest {

    @After
    public void clear() {
        StartupSettings.apply(0);
    }

    /** The process's own web traffic goes to the local proxy on its port; the proxy itself is not proxied. */
    @Test
    public void applySendsDefaultProxySelectionToTheLocalProxy() {
        StartupSettings.apply(8123);

        List<Proxy> web = ProxySelector.getDefault().select(URI.create("http://example.com/"));
        assertEquals("127.0.0.1:8123", describe(web.get(0)));
        List<Proxy> secure = ProxySelector.getDefault().select(URI.create("https://example.com/"));
        assertEquals("127.0.0.1:8123", describe(secure.get(0)));
        List<Proxy> local = ProxySelector.getDefault().select(URI.create("http://127.0.0.1:8123/"));
        assertEquals(Proxy.NO_PROXY, local.get(0));
    }

    /** Without a listening proxy (port 0) the default proxy settings are removed again. */
    @Test
    public void noPortClearsTheDefaultProxy() {
        StartupSettings.apply(8123);
        StartupSettings.apply(0);

        assertNull(System.getProperty("http.proxyHost"));
        assertNull(System.getProperty("https.proxyPort"));
        assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(URI.create("http://example.com/")).get(0));
    }

    private static String describe(Proxy proxy) {
        java.net.InetSocketAddress address = (java.net.InetSocketAddress) proxy.address();
        return address.getHostString() + ":" + address.getPort();
    }
}
