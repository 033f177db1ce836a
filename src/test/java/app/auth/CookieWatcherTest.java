package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The cookie watcher reads the web view's cookies of a URL into name/value pairs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CookieWatcherTest {

    @Test
    public void cookiesOfTheUrlAreRead() {
        CookieManager.getInstance().setCookie("https://eui.example/", "IAM_SESSION_ID=s1");
        CookieManager.getInstance().setCookie("https://eui.example/", "lang=en");
        CookieWatcher watcher = new CookieWatcher("eui.example", new EmptyListener() { });

        watcher.checkCookies("https://eui.example/login");
        watcher.checkCookies(null);

        assertEquals("s1", watcher.cookies.get("IAM_SESSION_ID"));
        assertEquals("en", watcher.cookies.get("lang"));
        assertTrue(watcher.cookies.size() == 2);
    }
}
