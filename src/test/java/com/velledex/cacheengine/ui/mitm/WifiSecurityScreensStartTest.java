package com.velledex.cacheengine.ui.mitm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnMITMBroadcastReceiver;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import app.resources3.IdRes;

/**
 * The Wi-Fi security warnings from their triggers: the engine's MITM broadcast to the app's receiver opens the MITM
 * warning for the network it names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
public class WifiSecurityScreensStartTest {

    @Test
    public void aMitmBroadcastOpensTheWarningForItsNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent().setClass(app, VpnMITMBroadcastReceiver.class).putExtra("ssid", "CafeWifi"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MITMWarningActivity.class.getName(), next.getComponent().getClassName());
        MITMWarningActivity warning = Robolectric.buildActivity(MITMWarningActivity.class, next).setup().get();
        AlertDialog dialog = warning.warningDialog;
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(IdRes.mitm_warning_dialog_description)).getText().toString();
        assertTrue(text, text.startsWith("CafeWifi Wi-Fi may be intercepting"));
    }
}
