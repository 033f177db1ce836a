package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Notification;
import android.content.Intent;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The VPN service started to run in the foreground posts the app's notification with its status. */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class ForegroundNotificationTest {

    @Test
    public void theForegroundServiceShowsTheStatusNotification() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), VpnCacheService.class)
                .putExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", true);
        VpnCacheService service = Robolectric.buildService(VpnCacheService.class, start).create().startCommand(0, 1).get();

        Notification shown = Shadows.shadowOf(service).getLastForegroundNotification();
        assertEquals("Traffic Optimizer", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("%%"));
    }
}
