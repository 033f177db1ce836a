package app.auth;

import rh.c_2;

/**
 * Passes each error to the controller's login error handler.
 */
public final class ErrorForwarder implements c_2 {
    public final AuthController controller;

    public ErrorForwarder(AuthController authController) {
        this.controller = authController;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.onLoginError((Throwable) obj);
    }
}
