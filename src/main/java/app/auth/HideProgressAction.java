package app.auth;

import app.functional.Action2;

/**
 * Stops the loading indicator on the AuthController when run.
 */
public final class HideProgressAction implements Action2 {

    public final AuthController progressOwner;


    public HideProgressAction(AuthController authController) {
        this.progressOwner = authController;
    }

    @Override
    public void run() {
        this.progressOwner.setLoading(false);
    }
}
