package app.stats4;

import static org.junit.Assert.assertEquals;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A statistic's shown URL is masked (its path replaced by the path's hash) only when the configuration asks. */
@RunWith(RobolectricTestRunner.class)
public class StatUrlMaskingTest {

    private static String shown(boolean obfuscate, String url) {
        GlobalConfig global = new GlobalConfig();
        global.setObfuscateStatUrls(obfuscate);
        MoboConfig config = new MoboConfig();
        config.setGlobal(global);
        MoboConfigInstance.setMoboConfig(config);
        HandleStatistic stat = new HandleStatistic(1L);
        stat.setUrl(url);
        return stat.getDisplayUrl();
    }

    @After
    public void tearDown() {
        MoboConfigInstance.setMoboConfig(null); // the next reader loads the program's configuration again
    }

    @Test
    public void pathIsMaskedOnlyWhenConfigured() {
        String url = "http://shop.example/cart/item.html?id=3";
        assertEquals(url, shown(false, url));
        assertEquals("http://shop.example/" + "/cart/item.html".hashCode() + ".html?id=3", shown(true, url));
        assertEquals("not a url", shown(true, "not a url"));
    }
}
