/*
 * An RxJava Action, despite its name, that sets the silent-login view model's loading state to
 * false when run.
 */
package app.auth;

import io.reactivex.functions.Action;

public final class DismissLoadingRunnable implements Action {
    public final SilentLoginViewModel loginViewModel;

    public DismissLoadingRunnable(SilentLoginViewModel silentLoginViewModel) {
        this.loginViewModel = silentLoginViewModel;
    }

    @Override
    public final void run() {
        this.loginViewModel.setLoading(false);
    }
}
