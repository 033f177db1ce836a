/*
 * Action that, when run, sets loading to false on the given SilentLoginViewModel.
 */
package app.auth;

public final class RefreshRunnable implements io.reactivex.functions.Action {
    public final SilentLoginViewModel target;

    public RefreshRunnable(SilentLoginViewModel target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.setLoading(false);
    }
}
