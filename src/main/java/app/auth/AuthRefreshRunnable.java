package app.auth;

import rh.a_2;

/**
 * Clears the loading state when the stream it is attached to ends.
 */
public final class AuthRefreshRunnable implements a_2 {
    public final SilentLoginViewModel authFlow;

    public AuthRefreshRunnable(SilentLoginViewModel silentLoginViewModel) {
        this.authFlow = silentLoginViewModel;
    }

    @Override
    public final void run() {
        this.authFlow.setLoading(false);
    }
}
