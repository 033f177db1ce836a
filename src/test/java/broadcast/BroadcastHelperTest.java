package broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BroadcastHelperTest {

    @Test
    public void aBroadcastToTheAppReachesItsOwnReceiverAndCarriesThePackage() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        BroadcastHelper.registerReceiver(app, receiver, new IntentFilter("com.velledex.cacheengine.TEST_BROADCAST"));
        BroadcastHelper.sendBroadcast(app, new Intent("com.velledex.cacheengine.TEST_BROADCAST"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals(app.getPackageName(), got.get(0).getPackage());

        assertTrue(BroadcastHelper.unregisterReceiver(app, receiver));
        assertFalse("a second unregister is ignored", BroadcastHelper.unregisterReceiver(app, receiver));
    }

    @Test
    public void pendingIntentsAreImmutableUnlessAskedMutable() {
        Application app = RuntimeEnvironment.getApplication();
        PendingIntent plain = BroadcastHelper.getBroadcast(app, 1, new Intent("x"), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent mutable = BroadcastHelper.getBroadcast(app, 2, new Intent("y"), PendingIntent.FLAG_MUTABLE);
        assertTrue(plain.isImmutable());
        assertFalse(mutable.isImmutable());
    }
}
