package com.valsaro.exceptionhandlersdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The identity SDK log: secrets masked in network bodies and values, lines copied to the log file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsdkLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        AsdkLog.setDebug(false);
    }

    @Test
    public void networkBodiesHideSecretsAtAnyDepth() throws Exception {
        String body = "{\"access_token\":\"abc\",\"user\":{\"Password\":\"pw\",\"name\":\"Jo\"},"
                + "\"items\":[{\"code\":\"123456\"}]}";
        JSONObject masked = new JSONObject(AsdkLog.parseAndMaskJson(body));

        assertEquals("****", masked.getString("access_token"));
        assertEquals("****", masked.getJSONObject("user").getString("Password"));
        assertEquals("Jo", masked.getJSONObject("user").getString("name"));
        assertEquals("****", masked.getJSONArray("items").getJSONObject(0).getString("code"));
    }

    @Test
    public void nonJsonBodiesAreLeftAlone() {
        assertEquals("<html>oops</html>", AsdkLog.parseAndMaskJson("<html>oops</html>"));
        assertEquals("{broken", AsdkLog.parseAndMaskJson("{broken"));
    }

    @Test
    public void loggedValuesAreMaskedOutsideDebug() {
        ShadowLog.clear();
        AsdkLog.logD("requestAccessToken is called:", "client_secret=xyz");
        AsdkLog.setDebug(true);
        AsdkLog.logV("firstName:", "Jo");

        String first = ShadowLog.getLogsForTag(AsdkLog.TAG).get(0).msg;
        String second = ShadowLog.getLogsForTag(AsdkLog.TAG).get(1).msg;
        assertEquals("requestAccessToken is called: ****", first);
        assertEquals("firstName: Jo", second);
    }

    @Test
    public void linesGoToTheLogFileOnceEnabled() throws Exception {
        File file = new File(tmp.getRoot(), "asdk_out.log");
        AsdkLog.d("before file logging");
        AsdkLog.enableFileLogging(file.getPath(), 10485760, 3);
        AsdkLog.e("while trying to create URL object for %s", "/api/route");
        AsdkLog.w(new IllegalStateException("boom"));

        // Three files rotate; the newest is asdk_out.log.0.
        File newest = new File(file.getPath() + ".0");
        String text = new String(Files.readAllBytes(newest.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("SEVERE while trying to create URL object for /api/route"));
        assertTrue(text.contains("WARNING java.lang.IllegalStateException: boom"));
        assertFalse(text.contains("before file logging"));
    }
}
