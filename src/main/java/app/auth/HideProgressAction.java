package app.auth;

import io.reactivex.functions.Action;

/**
 * Stops the loading indicator on the SilentLoginViewModel when run.
 */
public final class HideProgressAction implements Action {

    public final SilentLoginViewModel progressOwner;


    public HideProgressAction(SilentLoginViewModel authController) {
        this.progressOwner = authController;
    }

    @Override
    public void run() {
        this.progressOwner.setLoading(false);
    }
}
