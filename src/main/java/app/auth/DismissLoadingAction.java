/*
 * An RxJava Action that, when run, sets the silent-login view model's loading state to false.
 */
package app.auth;

import io.reactivex.functions.Action;

public final class DismissLoadingAction implements Action {
    public final SilentLoginViewModel loginViewModel;

    public DismissLoadingAction(SilentLoginViewModel silentLoginViewModel) {
        this.loginViewModel = silentLoginViewModel;
    }

    @Override
    public final void run() {
        this.loginViewModel.setLoading(false);
    }
}
