package app.dns2;

import static org.junit.Assert.assertSame;

import com.velledex.common.config.ConfigUpdateListenerAPI;
import com.velledex.common.config.ConfigUpdateNotifierAPI;
import com.velledex.common.config.DynamicIpCaptureRulesConfig;
import com.velledex.common.config.MoboConfigBase;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

public class ConfigStoreTest {

    @After
    public void clear() {
        ConfigStore.DYNAMIC_IP_CAPTURE_RULES.config = null;
        ConfigStore.notifier = null;
    }

    @Test
    public void inMemoryConfigIsReadBackAfterSet() throws Exception {
        ConfigStore.notifier = new ConfigUpdateNotifierAPI() {
            @Override public void addConfigUpdateListenerAPI(ConfigUpdateListenerAPI listenerAPI) { }
            @Override public void notifyListeners(String configName, MoboConfigBase moboConfig) { }
            @Override public void notifyListenersInsideConfigChanged() { }
            @Override public void removeConfigUpdateListenerAPI(ConfigUpdateListenerAPI listenerAPI) { }
        };
        DynamicIpCaptureRulesConfig rules = new DynamicIpCaptureRulesConfig(
                new HashMap<String, DynamicIpCaptureRulesConfig.DynamicIpCaptureRule>());

        ConfigStore.fromClass(DynamicIpCaptureRulesConfig.class).setConfig(rules);

        assertSame(rules, ConfigStore.DYNAMIC_IP_CAPTURE_RULES.getConfig());
    }
}
