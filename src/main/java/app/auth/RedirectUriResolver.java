/*
 * Extracts the redirect_uri query parameter from a URL and caches it in a process-wide, lazily
 * created instance. Once a value is cached, later calls return it and ignore their argument.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.LinkedHashMap;

public final class RedirectUriResolver {

    public String redirectUri = null;
    public static RedirectUriResolver instance;

    public RedirectUriResolver() {
    }

    /**
     * Returns the redirect_uri query parameter of the given URL, or https://localhost when it is absent.
     * The first resolved value is cached and returned on later calls.
     */
    public final String resolveRedirectUri(String redirectUrl) {
        String cachedUri = this.redirectUri;
        if (cachedUri != null) {
            return cachedUri;
        }
        String query;
        try {
            URL url = new URL(redirectUrl);
            query = url.getQuery();
            // A URL with no query returns an empty string without caching, so a later call parses
            // again.
            if (query == null) {
                return "";
            }
        } catch (MalformedURLException e) {
            AsdkLog.e(e);
            query = "";
        }

        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (String param : query.split("&")) {
            // 61 is the code of '='. Splitting at the first one lets values contain '='. Pairs
            // without it are skipped, and a repeated key keeps its last value.
            int index = param.indexOf(61);
            if (index != -1) {
                try {
                    String decodedKey = URLDecoder.decode(param.substring(0, index), "UTF-8");
                    String decodedValue = URLDecoder.decode(param.substring(index + 1), "UTF-8");
                    linkedHashMap.put(decodedKey, decodedValue);
                } catch (UnsupportedEncodingException e) {
                    AsdkLog.e(e);
                }
            }
        }
        this.redirectUri = "https://localhost";
        if (linkedHashMap.containsKey("redirect_uri")) {
            this.redirectUri = (String) linkedHashMap.get("redirect_uri");
        }

        return this.redirectUri;
    }

    public static synchronized RedirectUriResolver getInstance() {
        if (instance == null) {
            instance = new RedirectUriResolver();
        }
        return instance;
    }
}
