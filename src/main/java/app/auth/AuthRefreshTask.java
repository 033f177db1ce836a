/*
 * Action that only switches the view model's loading state off when it is run.
 */
package app.auth;

import io.reactivex.functions.Action;

public final class AuthRefreshTask implements Action {
    public final SilentLoginViewModel manager;

    public AuthRefreshTask(SilentLoginViewModel authController) {
        this.manager = authController;
    }

    @Override
    public final void run() {
        this.manager.setLoading(false);
    }
}
