package app.auth;

import app.functional.Action2;

/**
 * Stops the loading indicator on the AuthController.
 */
public final class DismissProgressAction implements Action2 {

    public final AuthController progressOwner;

    public DismissProgressAction(AuthController authController) {
        this.progressOwner = authController;
    }

    @Override
    public void run() {
        this.progressOwner.setLoading(false);
    }
}
