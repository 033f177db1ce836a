package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.problemreport.PlatformRestrictions;
import client.ClientContext;

/** Starting the app's services within Android's background limits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceLauncherTest {

    public static class CoreService extends Service {
        @Override public IBinder onBind(Intent intent) { return null; }
    }

    public static class HelperService extends Service {
        @Override public IBinder onBind(Intent intent) { return null; }
    }

    /** The platform as an app in the background sees it: plain starts are refused. */
    static class BackgroundContext extends ContextWrapper {
        final List<String> calls = new ArrayList<>();
        boolean refusePlainStart = true;

        BackgroundContext(Context base) { super(base); }

        @Override public ComponentName startService(Intent service) {
            calls.add("start " + service.getComponent().getClassName().replaceAll(".*\\$", ""));
            if (refusePlainStart) throw new IllegalStateException("Not allowed to start service: app is in background");
            return service.getComponent();
        }

        @Override public ComponentName startForegroundService(Intent service) {
            calls.add("foreground " + service.getComponent().getClassName().replaceAll(".*\\$", ""));
            return service.getComponent();
        }
    }

    private BackgroundContext context;
    private PlatformRestrictions restrictions;
    private ClientContext client;
    private Map<PrefKey, Boolean> stored;
    private PreferenceApi prefs;

    @Before
    public void setUp() {
        context = new BackgroundContext(RuntimeEnvironment.getApplication());
        restrictions = new PlatformRestrictions();
        client = (ClientContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ClientContext.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getServiceClass")) return CoreService.class;
                    throw new UnsupportedOperationException(method.getName());
                });
        stored = new HashMap<>();
        InvocationHandler h = (proxy, method, args) -> {
            if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
            if (method.getName().equals("setBooleanPref")) { stored.put((PrefKey) args[0], (Boolean) args[1]); return true; }
            throw new UnsupportedOperationException(method.getName());
        };
        prefs = (PreferenceApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PreferenceApi.class}, h);
    }

    @Test
    public void theCoreServiceRefusedInTheBackgroundStartsInTheForegroundFromThenOn() {
        Intent core = new Intent(context, CoreService.class);
        assertEquals(core.getComponent(), ServiceLauncher.launch(context, core, restrictions, client, prefs));
        assertEquals(List.of("start CoreService", "foreground CoreService"), context.calls);
        assertTrue(stored.get(PrefKey.BACKGROUND_EXECUTION_LIMITS_DETECTED));
        assertTrue(restrictions.isForeground());
        assertTrue("it will go foreground (Foregrounder)", core.getBooleanExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", false));

        context.calls.clear();
        ServiceLauncher.start(context, core, restrictions, client, prefs);
        assertEquals(List.of("foreground CoreService"), context.calls);
    }

    @Test
    public void aHelperServiceGoesToTheForegroundOnlyWhenTheCallerSaysItCan() {
        Intent helper = new Intent(context, HelperService.class);
        assertNull(ServiceLauncher.launch(context, helper, restrictions, client, prefs));
        assertEquals(List.of("start HelperService"), context.calls);

        context.calls.clear();
        assertEquals(helper.getComponent(), ServiceLauncher.launch(context, helper, restrictions, client, prefs, true));
        assertEquals(List.of("start HelperService", "foreground HelperService"), context.calls);
    }

    @Test
    public void inTheForegroundAPlainStartIsEnough() {
        context.refusePlainStart = false;
        Intent core = new Intent(context, CoreService.class);
        ServiceLauncher.startService(context, core, restrictions, client, prefs);
        assertEquals(List.of("start CoreService"), context.calls);
        assertEquals(null, stored.get(PrefKey.BACKGROUND_EXECUTION_LIMITS_DETECTED));
    }
}
