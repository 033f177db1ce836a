package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import app.functional.Action2;

/**
 * Stops the loading indicator and logs that the access-token step finished.
 */
public final class HideProgressLogAction implements Action2 {

    public final AuthController progressOwner;



    public HideProgressLogAction(AuthController authController) {
        this.progressOwner = authController;
    }

    @Override
    public void run() {
        progressOwner.setLoading(false);
        AsdkLog.v("basAuthAccessToken: hide progress & analytics");
    }
}
