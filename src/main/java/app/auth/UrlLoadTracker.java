package app.auth;

/**
 * Remembers, for the fallback login page, where its redirects go: the redirect_uri of the last
 * page URL tracked (RedirectUriResolver's rule: https://localhost when the URL names none).
 * {@link #state} holds it; the page clears it before tracking a new URL.
 */
public final class UrlLoadTracker {
    public static UrlLoadTracker instance;
    /** The redirect prefix of the tracked page, or null before a URL is tracked. */
    public String state;

    public static synchronized UrlLoadTracker getInstance() {
        if (instance == null) {
            instance = new UrlLoadTracker();
        }
        return instance;
    }

    public final String track(String url) {
        if (state == null) {
            String redirect = new RedirectUriResolver().resolveRedirectUri(url);
            // A URL without a query gives "" and leaves nothing tracked.
            if (!redirect.isEmpty()) {
                state = redirect;
            }
        }
        return state;
    }
}
