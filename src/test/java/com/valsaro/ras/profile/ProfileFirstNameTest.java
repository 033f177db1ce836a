package com.valsaro.ras.profile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.valsaro.asdk.AsdkAgent;
import com.valsaro.asdk.AsdkImpl;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host asks the facade for a token; the sign-in's answer with an access token asks the profile service (API_GET_PROFILE of the SDK's environment,
 * 127.0.0.1:8099) for the user's profile; its first name is written into the stored access token.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFirstNameTest {
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void signInAnswerPutsTheProfilesFirstNameIntoTheStoredToken() throws Exception {
        testsupport.FakeAndroidKeyStore.install();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
        server.createContext("/get/profile", exchange -> {
            byte[] answer = "{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> oauthParams = new HashMap<>();
        oauthParams.put("client_id", "client-1");
        AsdkAgent agent = AsdkImpl.getInstance(app, Environment.PROD, "trans-1", oauthParams);
        // the host asks for a token; with no session the SDK opens its sign-in, whose answer is parsed here
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        agent.requestAccessToken(host, oauthParams).toObservable().subscribe(answer -> { }, error -> { });

        Utility.parseRasAccessTokenResponse("user-1", "{\"access_token\":\"at-1\",\"user_id\":\"u-1\",\"id_tokens\":[]}",
                new ArrayList<>(), RasPrefs.getInstance(), "dat-1");

        String firstName = null;
        for (int i = 0; i < 300 && firstName == null; i++) {
            Thread.sleep(100);
            firstName = new JSONObject(RasPrefs.getInstance().readString("com.valsaro.rassdk.accesstoken", "{}")).optString("firstName", null);
        }
        assertEquals("Ada", firstName);
    }
}
