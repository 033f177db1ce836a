package app.auth;

import android.webkit.WebResourceResponse;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the result out of a web flow's redirect URL and the error out of a failed page, the
 * same way for the fallback login and forgot-password clients.
 */
final class WebResults {
    /** The error query value, e.g. "...?a=1&error=bad%20pin&b=2" gives "bad%20pin". */
    static final Pattern ERROR_PATTERN = Pattern.compile(".*[\\?&]error=([^&]+).*");

    private WebResults() {
    }

    /**
     * The redirect's code, else access_token, else response query value (decoded); null when it
     * carries none.
     */
    static String resultOf(String url) {
        try {
            Map<String, String> query = parseQuery(new URL(url).getQuery());
            if (query.containsKey("code")) {
                return query.get("code");
            }
            if (query.containsKey("access_token")) {
                return query.get("access_token");
            }
            return query.get("response");
        } catch (Exception e) {
            AsdkLog.e(e);
            return null;
        }
    }

    static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> pairs = new LinkedHashMap<>();
        if (query == null) {
            return pairs;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return pairs;
    }

    /** The decoded error query value of the redirect, or "" when it has none. */
    static String errorOf(String url) {
        Matcher matcher = ERROR_PATTERN.matcher(url);
        if (!matcher.matches()) {
            return "";
        }
        try {
            return URLDecoder.decode(matcher.group(1), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return "unable to decode: " + matcher.group(1);
        }
    }

    /**
     * The error as a JSON object: a body that is one already is kept, any other text becomes
     * {"statusCode":code,"error_description":text} (no statusCode for -1, which carries no HTTP code).
     */
    static String asJson(int statusCode, String error) {
        if (error != null) {
            try {
                new JSONObject(error);
                return error;
            } catch (JSONException notAnObject) {
                // wrapped below
            }
        }
        JSONObject json = new JSONObject();
        try {
            if (statusCode != -1) {
                json.put("statusCode", statusCode);
            }
            json.put("error_description", error == null ? "" : error);
        } catch (JSONException e) {
            AsdkLog.e(e);
        }
        return json.toString();
    }

    /** The body of a failed page (the server's JSON error), or its reason phrase without one. */
    static String bodyOf(WebResourceResponse response) {
        InputStream in = response.getData();
        if (in != null) {
            try (InputStream data = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = data.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                if (out.size() > 0) {
                    return out.toString("UTF-8");
                }
            } catch (Exception e) {
                AsdkLog.e(e);
            }
        }
        return response.getReasonPhrase() == null ? "" : response.getReasonPhrase();
    }
}
