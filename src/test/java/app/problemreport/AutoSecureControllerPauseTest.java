package app.problemreport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.cacheengine.manager.TestFakes;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import app.core.PrefKey;

/** The pause rule for an unsecured Wi-Fi network (AbstractSecureWifiService.shouldPauseForSsid). */
public class AutoSecureControllerPauseTest {
    private final Map<Object, Object> store = new HashMap<>();
    private final AutoSecureController controller = new AutoSecureController(TestFakes.prefs(store));

    @Test
    public void pausesOnUnsecuredWifiWhenProtectionIsOff() {
        store.put(PrefKey.PROTECT_SECURE_WIFIS, false);
        assertTrue(controller.shouldPauseForSsid(false, "CafeOpen"));
    }

    @Test
    public void keepsTheDecisionWhileProtectionIsOn() {
        store.put(PrefKey.PROTECT_SECURE_WIFIS, true);
        assertFalse(controller.shouldPauseForSsid(false, "CafeOpen"));
        assertTrue(controller.shouldPauseForSsid(true, "CafeOpen"));
    }
}
