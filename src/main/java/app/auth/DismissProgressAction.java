/*
 * Holds no state but the view model and can run as a completion or termination callback; running
 * it again only sets loading to false again.
 */
package app.auth;

import io.reactivex.functions.Action;

/**
 * Stops the loading indicator on the SilentLoginViewModel.
 */
public final class DismissProgressAction implements Action {

    public final SilentLoginViewModel progressOwner;

    public DismissProgressAction(SilentLoginViewModel authController) {
        this.progressOwner = authController;
    }

    @Override
    public void run() {
        this.progressOwner.setLoading(false);
    }
}
