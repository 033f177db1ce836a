/*
 * Rx Action that clears the view model's loading flag and then logs that progress was hidden; the
 * flag changes before the log line.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Action;

public final class HideProgressLogAction implements Action {

    public final SilentLoginViewModel progressOwner;



    public HideProgressLogAction(SilentLoginViewModel authController) {
        this.progressOwner = authController;
    }

    @Override
    public void run() {
        progressOwner.setLoading(false);
        AsdkLog.v("basAuthAccessToken: hide progress & analytics");
    }
}
