package app.auth;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConsoleLoggingWebChromeClientTest {

    /** The sign-up web view's chrome client hands each load progress value to its host. */
    @Test
    public void progressGoesToTheHost() {
        List<Integer> seen = new ArrayList<>();
        ConsoleLoggingWebChromeClient client = new ConsoleLoggingWebChromeClient(seen::add);

        client.onProgressChanged(null, 42);
        client.onProgressChanged(null, 100);

        assertEquals(List.of(42, 100), seen);
    }
}
