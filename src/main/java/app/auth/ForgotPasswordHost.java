package app.auth;

/**
 * The screen a ForgotPasswordWebChromeClient works for (the forgot-password web view's
 * ChromeClientProvider, which holds the activity).
 */
public interface ForgotPasswordHost {
}
