/*
 * Consumes an AccessTokenResponse, posts it to one of two LiveData fields on SilentLoginViewModel,
 * and then builds a login-outcome analytics event. A response whose action is null or empty counts
 * as a plain token and goes to accessTokenResponse. Any other action string goes to
 * navigateAction. The analytics event is built after either branch, so it is recorded as
 * successful in both cases.
 */
package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import io.reactivex.functions.Consumer;

public final class AccessTokenConsumer implements Consumer {
    public final SilentLoginViewModel controller;
    public final boolean sendPushStatus;

    public AccessTokenConsumer(SilentLoginViewModel authController) {
        this.controller = authController;
        this.sendPushStatus = false;
    }

    @Override
    public final void accept(Object obj) {
        // The cast assumes the upstream stream emits only AccessTokenResponse; anything else
        // throws ClassCastException here.
        AccessTokenResponse accessTokenResponse = (AccessTokenResponse) obj;
        if (accessTokenResponse.getAction() == null || accessTokenResponse.getAction().isEmpty()) {
            AsdkLog.v("basAuthAccessToken: returning response AccessToken");
            // postValue may be called from a background thread; observers receive the value later
            // on the main thread.
            this.controller.accessTokenResponse.postValue(accessTokenResponse);
        } else {
            AsdkLog.v("basAuthAccessToken: response with actions, launching... WEB_ACTION");
            this.controller.navigateAction.postValue(accessTokenResponse.getAction());
        }
        if (this.sendPushStatus) {
            AsdkLog.v("basAuthAccessToken: send push status");
        }
        // The authentication label is chosen by isFingerprintType(): true gives the fingerprint
        // label, false the face label; the duration comes from AsdkDateUtils.getDuration().
        TmoAnalytics.userLoginOutcome(SilentLoginViewModel.isFingerprintType() ? "Fingerprint_Authentication" : "Face Id_Authentication", "Access Token", true, AsdkDateUtils.getDuration()).build();
    }
}
