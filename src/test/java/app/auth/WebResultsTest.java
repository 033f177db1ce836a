package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** How the web flows read a redirect's result and error, and how errors become JSON for the pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WebResultsTest {

    @Test
    public void codeOutranksAccessTokenAndResponse() {
        assertEquals("c1", WebResults.resultOf("https://localhost/cb?response=r&access_token=t&code=c1"));
        assertEquals("t", WebResults.resultOf("https://localhost/cb?response=r&access_token=t"));
        assertEquals("{\"a\":1}", WebResults.resultOf("https://localhost/cb?response=%7B%22a%22%3A1%7D"));
        assertNull(WebResults.resultOf("https://localhost/cb?state=x"));
    }

    @Test
    public void errorIsDecodedAndMissingErrorIsEmpty() {
        assertEquals("bad pin", WebResults.errorOf("https://localhost/cb?a=1&error=bad%20pin&b=2"));
        assertEquals("", WebResults.errorOf("https://localhost/cb?a=1"));
    }

    @Test
    public void plainErrorTextIsWrappedButJsonBodyIsKept() throws Exception {
        assertEquals("{\"error\":\"x\"}", WebResults.asJson(400, "{\"error\":\"x\"}"));
        JSONObject wrapped = new JSONObject(WebResults.asJson(404, "Not Found"));
        assertEquals(404, wrapped.getInt("statusCode"));
        assertEquals("Not Found", wrapped.getString("error_description"));
        // -1 carries no HTTP status, so none is written.
        assertEquals(false, new JSONObject(WebResults.asJson(-1, "denied")).has("statusCode"));
    }

    @Test
    public void redirectPrefixIsTheRedirectUriOrLocalhost() {
        UrlPrefixProvider provider = new UrlPrefixProvider();
        assertEquals("https://app.example/cb", provider.getRedirectPrefix("https://eui.example/p?redirect_uri=https%3A%2F%2Fapp.example%2Fcb"));
        // Once recorded, later URLs do not change it.
        assertEquals("https://app.example/cb", provider.getRedirectPrefix("https://eui.example/p?x=1"));
        assertEquals("https://localhost", new UrlLoadTracker().track("https://eui.example/p?x=1"));
        assertNull(new UrlLoadTracker().track("https://eui.example/p"));
    }
}
