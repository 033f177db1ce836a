package oauth;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.net.HttpHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;

import org.slf4j.Logger;

import app.headers.ConnectionCallback;
import app.headers.Headers2;
import app.headers.HttpResponse;
import json.JsonMapper;

/**
 * OAuth 2 client-credentials client of the Dish VAS services: asks the token URL of the
 * configuration for an access token with the client's id and secret (HTTP Basic) and keeps it
 * until shortly before it expires. It remembers which environment (test or production) it was
 * built for, so its user can rebuild it when the environment changes.
 */
public class OAuthClient {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(OAuthClient.class.getSimpleName());
    /** A token is renewed this long before its stated expiry. */
    public static long renewMarginMillis = 60_000L;

    public final String clientId;
    public final String clientSecret;
    public final URL tokenUrl;
    public final boolean testEnvironment;
    public final JsonMapper json = new JsonMapper();

    public String accessToken;
    public long expiresAtMillis;

    public OAuthClient(String clientId, String clientSecret, URL tokenUrl, boolean testEnvironment) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tokenUrl = tokenUrl;
        this.testEnvironment = testEnvironment;
    }

    public boolean isTestEnvironment() {
        return testEnvironment;
    }

    /** The current access token, asking the token service when none is held or it is about to expire. */
    public synchronized String getAccessToken() throws IOException, URISyntaxException, ParseException, AuthException {
        if (accessToken != null && System.currentTimeMillis() < expiresAtMillis - renewMarginMillis) {
            return accessToken;
        }
        accessToken = null;
        byte[] body = "grant_type=client_credentials".getBytes(StandardCharsets.UTF_8);
        ConnectionCallback request = new ConnectionCallback("POST", tokenUrl.toURI().toString(), null, body);
        String basic = Base64.encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        request.getHeaders().addHeader(Headers2.HeaderName.AUTHORIZATION.toString(), "Basic " + basic);
        request.getHeaders().setHeader(Headers2.HeaderName.HOST, tokenUrl.getHost());
        request.getHeaders().addHeader("Content-Type", "application/x-www-form-urlencoded");
        request.getHeaders().setHeader(Headers2.HeaderName.CONTENT_LENGTH, Integer.toString(body.length));

        HttpURLConnection conn = HttpHelper.openConnection(tokenUrl, "POST", 0);
        HttpResponse response = HttpHelper.makeRequest(conn, request);
        int status = response.getStatusLine().getStatusCode();
        String text = response.getBodyText();
        if (status != 200) {
            LOG.warn("token request refused: {}", status);
            throw new AuthException("token request refused: " + status, status);
        }
        try {
            JsonElement tree = json.parse(text);
            JsonObject fields = tree.getAsJsonObject();
            JsonElement token = fields.get("access_token");
            if (token == null || token.isJsonNull() || token.getAsString().isEmpty()) {
                throw new AuthException("no access_token in the answer", status);
            }
            JsonElement expiresIn = fields.get("expires_in");
            long seconds = expiresIn == null || expiresIn.isJsonNull() ? 0 : Long.parseLong(expiresIn.getAsString().trim());
            accessToken = token.getAsString();
            expiresAtMillis = System.currentTimeMillis() + seconds * 1000L;
            return accessToken;
        } catch (RuntimeException e) {
            throw new ParseException("token answer unreadable: " + e.getMessage(), 0);
        }
    }
}
