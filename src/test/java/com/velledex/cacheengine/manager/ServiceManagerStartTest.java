package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.util.StartServiceJob;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.PrefKey;
import app.core.PreferenceApi;

/** The service manager's broadcasts, sent to the program as the system and its screens send them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ServiceManagerStartTest {

    private final VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
    private final PreferenceApi prefs = ((CacheComponent) app.getComponent()).getPreferences();

    @Test
    public void bootClearsTheShutdownsAndSchedulesTheServiceStart() throws InterruptedException {
        prefs.putBoolean(PrefKey.ENABLED, true);
        prefs.putStringSet2(PrefKey.SHUTDOWN_TIMES, Collections.singleton("1"));

        // as the system sends it (with the user's handle)
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_USER_HANDLE, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getStringSet2(PrefKey.SHUTDOWN_TIMES).isEmpty());
        assertEquals(StartServiceJob.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(0).getService().getClassName());

        // the job, run while the service runs, does not start it again in foreground mode
        Robolectric.buildService(VpnCacheService.class).create();
        StartServiceJob job = Robolectric.buildService(StartServiceJob.class).create().get();
        job.onStartJob(null);
        for (int i = 0; i < 500 && !Shadows.shadowOf(job).getIsJobFinished(); i++) {
            Thread.sleep(10);
        }
        assertTrue(Shadows.shadowOf(job).getIsJobFinished());
        assertFalse(job.foregroundHelper.isForeground());
    }

    @Test
    public void bootLeavesAnotherAppsVpnAlone() {
        prefs.putBoolean(PrefKey.ENABLED, true);
        prefs.putBoolean(PrefKey.ENABLE_ON_REBOOT, true);
        // another app's VPN is up
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Network vpn = ShadowNetwork.newInstance(77);
        Shadows.shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        Shadows.shadowOf(cm).setNetworkCapabilities(vpn, caps);
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.clearStartedServices();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_USER_HANDLE, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(prefs.getBoolean(PrefKey.HASVPN));
        for (Intent i = shadowApp.getNextStartedService(); i != null; i = shadowApp.getNextStartedService()) {
            assertNotEquals(111, i.getIntExtra("com.velledex.cacheengine.command", 0));
        }
    }

    @Test
    public void startCommandReachesTheVpnService() {
        prefs.putBoolean(PrefKey.ENABLED, true);
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        shadowApp.clearStartedServices();

        ServiceManager.sendCommand(app, 502);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent handed = shadowApp.getNextStartedService();
        assertEquals(ServiceManagerIntentService.class.getName(), handed.getComponent().getClassName());
        Robolectric.buildService(ServiceManagerIntentService.class, handed).create().get().onHandleIntent(handed);

        Intent started = shadowApp.getNextStartedService();
        assertTrue(started != null && VpnCacheService.class.getName().equals(started.getComponent().getClassName()));
    }

    @Test
    public void theRunningServiceFollowsTheScreen() {
        Robolectric.buildService(VpnCacheService.class).create();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertFalse(((CacheComponent) app.getComponent()).getNotifications().isScreenOn());
    }
}
