/*
 * Passes each error to SilentLoginViewModel.onLoginError, which decides what happens next.
 */
package app.auth;

import io.reactivex.functions.Consumer;

public final class ErrorForwarder implements Consumer {
    public final SilentLoginViewModel controller;

    public ErrorForwarder(SilentLoginViewModel authController) {
        this.controller = authController;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.onLoginError((Throwable) obj);
    }
}
