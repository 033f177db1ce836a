package app.auth;

/**
 * Gives the sign-up web client the prefix of the URLs that carry the flow's result: the
 * redirect_uri of the page recorded (RedirectUriResolver's rule: https://localhost when the URL
 * names none). The sign-up page resets {@link #prefix} before it records a newly loaded URL.
 */
public final class UrlPrefixProvider {
    public static UrlPrefixProvider instance;
    public String prefix;

    public static synchronized UrlPrefixProvider getInstance() {
        if (instance == null) {
            instance = new UrlPrefixProvider();
        }
        return instance;
    }

    public final void record(String url) {
        if (prefix == null) {
            String redirect = new RedirectUriResolver().resolveRedirectUri(url);
            if (!redirect.isEmpty()) {
                prefix = redirect;
            }
        }
    }

    /** The recorded prefix; with none recorded yet, the one url names ("" if it has no query). */
    public final String getRedirectPrefix(String url) {
        record(url);
        return prefix == null ? "" : prefix;
    }
}
