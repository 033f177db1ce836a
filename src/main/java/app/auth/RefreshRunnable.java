package app.auth;

/**
 * Action that clears the target's loading state.
 */
public final class RefreshRunnable implements app.functions.Action2 {
    public final LoadingController target;

    public RefreshRunnable(LoadingController target) {
        this.target = target;
    }

    @Override
    public final void run() {
        target.setLoading(false);
    }
}
