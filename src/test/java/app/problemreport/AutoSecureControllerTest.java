package app.problemreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;

import app.core.PrefKey;
import app.core.PreferenceApi;

/** The controller as the engine's effective optimization level (CacheEngineModule hands it out as ConnectionManager). */
public class AutoSecureControllerTest {

    static PreferenceApi prefs(String level) {
        return (PreferenceApi) Proxy.newProxyInstance(PreferenceApi.class.getClassLoader(),
                new Class[]{PreferenceApi.class}, (p, m, a) -> {
                    if (m.getName().equals("getString") && a[0] == PrefKey.OPTIMIZATION_LEVEL) {
                        return level;
                    }
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    /** Level 13 = caching | max compression | video throttling: the forwarding flags follow its bits. */
    @Test
    public void levelBitsDecideCachingCompressionAndThrottling() {
        AutoSecureController level = new AutoSecureController(prefs("13"));
        assertEquals(13, level.getState());
        assertTrue(level.isActive());
        assertTrue(level.isStopped());
        assertFalse(level.isBusy());
        assertTrue(level.isReady());
        assertTrue(level.connectWith(1, "example.com", null));
    }

    /** Paused optimization has level 0 until reset; an unreadable level falls back to the default (9). */
    @Test
    public void pauseZeroesTheLevelAndResetResumes() {
        AutoSecureController level = new AutoSecureController(prefs("not a number"));
        assertEquals(9, level.getState());
        level.setPaused(true);
        assertEquals(0, level.getState());
        assertFalse(level.disconnectFrom(1, "example.com", null));
        level.reset();
        assertEquals(9, level.getState());
    }
}
