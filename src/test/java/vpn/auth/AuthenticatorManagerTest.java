package vpn.auth;

import static org.junit.Assert.assertFalse;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;

import app.cache2.ConnectionMonitor;
import app.cache3.ZtnaStatusChangeListenerAPI;
import auth.provider.ApiProvider;

public class AuthenticatorManagerTest {

    @After
    public void resetConfig() {
        MoboConfigInstance.reset();
    }

    @Test
    public void removedListenerLeavesTheApiProvidersListeners() {
        MoboConfig config = new MoboConfig();
        config.setGlobal(new GlobalConfig());   // no auth providers configured
        MoboConfigInstance.setMoboConfig(config);
        ConnectionMonitor monitor = (ConnectionMonitor) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConnectionMonitor.class}, (proxy, method, args) -> null);
        AuthenticatorManager manager = new AuthenticatorManager(null, null, null, null, null, null, null, null,
                null, null, null, monitor, null, null, null, null, null, null, null, null, null, null, null, null,
                null, null, null, null);
        ApiProvider api = new ApiProvider("api", null, null, null, null, null, null, null, null, null, null, null);
        manager.authenticators.put("api", api);
        ZtnaStatusChangeListenerAPI listener = (ZtnaStatusChangeListenerAPI) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ZtnaStatusChangeListenerAPI.class},
                (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : null);
        api.addListener(listener);

        manager.removeListener(listener);

        assertFalse(api.ztnaListeners.contains(listener));
    }
}
