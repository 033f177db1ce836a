package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.app.main.web.WebViewActivity;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnMainMoboActivity;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.vpn.VpnTunnelStartTest;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.core.FeatureType;
import app.optimize.OptimizeFragment;
import app.resources3.IdRes;
import home.HomeFragment;
import ui.usage.DataUsageFragment;

/**
 * The main screen after the first run: a tab for home and each provisioned feature that has a page, each
 * tab showing its page under the feature's title, the Optimize page's chart drawing the usage the
 * program recorded, and the menu's Info opening the feature's page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VpnApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so that tab titles wrap on a narrow screen
public class MainScreenTabsStartTest {

    @Test
    public void eachTabShowsItsFeaturePageAndOptimizeChartsTheRecordedUsage() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        recordUsage();

        Activity main = mainScreen(app);
        assertEquals(List.of("Home", "Encrypt", "Optimize"), tabTitles(main));
        // the user turns Optimize on in the settings (its page reports figures only while it is on)
        Activity settings = LaunchApp.click(main, "menu:action_settings");
        ViewGroup rows = settings.findViewById(IdRes.list_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.setting_name);
            if (name != null && name.getText().toString().equals("Optimize")) {
                rows.getChildAt(i).findViewById(R.id.setting_switch).performClick();
            }
        }
        assertTrue(app.vpnComponent.getFeatureManager().isFeatureOn(FeatureType.OPTIMIZE));

        main = LaunchApp.click(main, "Encrypt");
        assertEquals("Encrypt", ((TextView) main.findViewById(IdRes.txt_title)).getText().toString());
        assertTrue(shownPage(main) instanceof DataUsageFragment);

        main = LaunchApp.click(main, "Optimize");
        assertEquals("Optimize", ((TextView) main.findViewById(IdRes.txt_title)).getText().toString());
        OptimizeFragment optimize = (OptimizeFragment) shownPage(main);
        assertEquals("of data saved", ((TextView) optimize.getView().findViewById(IdRes.txt_main_label)).getText().toString());
        // the repeat came from the cache: its 5000-byte body is the data saved; the usage option charts the request
        assertEquals("5.00", ((TextView) optimize.getView().findViewById(IdRes.txt_main_value)).getText().toString());
        assertEquals("KB", ((TextView) optimize.getView().findViewById(IdRes.txt_main_value_units)).getText().toString());
        String status = ((TextView) optimize.getView().findViewById(IdRes.txt_general_status)).getText().toString();
        assertTrue(status, status.matches(".+ of data used, averaging .+ per day"));
        main = LaunchApp.click(main, "Usage");
        for (int i = 0; i < 50 && !optimize.dailyChart.hasData(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the daily chart has the recorded request", optimize.dailyChart.hasData());
        assertTrue(optimize.dailyChart.getSeriesCount() > 0);
        Activity info = LaunchApp.click(main, "menu:action_info"); // the feature's page on the web
        assertTrue(info instanceof WebViewActivity);
        assertEquals("Optimize", ((TextView) info.findViewById(IdRes.txt_title)).getText().toString());

        main = LaunchApp.click(main, "Home");
        assertEquals("", ((TextView) main.findViewById(IdRes.txt_title)).getText().toString());

        // on a narrow screen the tab titles wrap to two lines
        RuntimeEnvironment.setQualifiers("w160dp-h480dp");
        main = mainScreen(app);
        assertEquals(List.of("Home", "Encrypt", "Optimize"), tabTitles(main));
        com.aurelhubert.ahbottomnavigation.AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation);
        assertEquals(2, ((TextView) bar.getViewAtPosition(2).findViewById(R.id.bottom_navigation_item_title)).getLineCount());

        // turned, the screen shows one home page: the one its fragments were restored with
        Intent done = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<VpnMainMoboActivity> turned = Robolectric.buildActivity(VpnMainMoboActivity.class,
                done.putExtra(VpnSetupWizardActivity.EXTRA_SETUPWIZARD_DONE, true)).setup().visible();
        done.putExtra(VpnSetupWizardActivity.EXTRA_SETUPWIZARD_DONE, true); // the first resume took it
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, turned.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count());
    }

    /**
     * The main screen as the first-run wizard hands over to it once its steps are done (SetupWizardStartTest
     * goes through the steps from the launcher).
     */
    static Activity mainScreen(VpnApplication app) {
        Intent done = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(VpnSetupWizardActivity.EXTRA_SETUPWIZARD_DONE, true);
        Activity main = Robolectric.buildActivity(VpnMainMoboActivity.class, done).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse("the main screen stays", main.isFinishing());
        return main;
    }

    /**
     * An app's request through the tunnel (the VPN brought up as in VpnTunnelStartTest), answered from a local origin
     * and then from the cache; the usage rows count the saving once the program flushed them.
     */
    private static void recordUsage() throws Exception {
        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        origin.createContext("/", ex -> {
            byte[] body = String.format("%5000s", "body of /usage").getBytes(StandardCharsets.ISO_8859_1);
            ex.getResponseHeaders().add("Cache-Control", "max-age=60");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        origin.start();
        VpnTunnelStartTest tunnel = new VpnTunnelStartTest();
        tunnel.setUp();
        try {
            tunnel.vpnUp();
            String host = "127.0.0.1:" + origin.getAddress().getPort();
            tunnel.httpGet(40001, host, "/usage");
            tunnel.httpGet(40002, host, "/usage");
            for (long end = System.currentTimeMillis() + 15000; tunnel.bytesFromCache() == 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(500);
            }
        } finally {
            origin.stop(0);
        }
    }

    private static List<String> tabTitles(Activity main) {
        List<String> titles = new ArrayList<>();
        com.aurelhubert.ahbottomnavigation.AHBottomNavigation bar = main.findViewById(R.id.bottom_navigation);
        for (int i = 0; bar.getViewAtPosition(i) != null; i++) {
            titles.add(((TextView) bar.getViewAtPosition(i).findViewById(R.id.bottom_navigation_item_title))
                    .getText().toString().trim());
        }
        return titles;
    }

    /** The page on top of the main screen's container. */
    private static Fragment shownPage(Activity main) {
        List<Fragment> pages = ((FragmentActivity) main).getSupportFragmentManager().getFragments();
        return pages.get(pages.size() - 1);
    }
}
