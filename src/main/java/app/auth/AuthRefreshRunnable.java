/*
 * RxJava Action that sets the captured SilentLoginViewModel's loading state to false when run.
 */
package app.auth;

import io.reactivex.functions.Action;

public final class AuthRefreshRunnable implements Action {
    public final SilentLoginViewModel authFlow;

    public AuthRefreshRunnable(SilentLoginViewModel silentLoginViewModel) {
        this.authFlow = silentLoginViewModel;
    }

    @Override
    public final void run() {
        this.authFlow.setLoading(false);
    }
}
