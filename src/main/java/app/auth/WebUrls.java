package app.auth;

import android.net.Uri;

import java.util.Map;

/**
 * Adds a web flow's query to its page URL: every OAuth parameter with a non-empty value, then the
 * user as login_hint when one is given.
 */
final class WebUrls {
    private WebUrls() {
    }

    static String withQuery(String page, Map<?, ?> oauthParameters, String loginHint) {
        Uri.Builder builder = Uri.parse(page).buildUpon();
        if (oauthParameters != null) {
            for (Map.Entry<?, ?> e : oauthParameters.entrySet()) {
                if (e.getKey() != null && e.getValue() != null && !String.valueOf(e.getValue()).isEmpty()) {
                    builder.appendQueryParameter(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
        }
        if (loginHint != null && !loginHint.isEmpty()) {
            builder.appendQueryParameter("login_hint", loginHint);
        }
        return builder.build().toString();
    }
}
