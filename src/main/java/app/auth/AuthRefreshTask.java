package app.auth;

import rh.a_2;

/**
 * Clears the controller's loading state when the stream finishes.
 */
public final class AuthRefreshTask implements a_2 {
    public final AuthController manager;

    public AuthRefreshTask(AuthController authController) {
        this.manager = authController;
    }

    @Override
    public final void run() {
        this.manager.setLoading(false);
    }
}
