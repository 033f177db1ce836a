/*
 * Handles an auth code response during login. A response without an action is published as the
 * auth code result. A response with an action publishes only that action, for navigation. Either
 * way a successful login outcome is logged, labelled by whether the fingerprint type is in use.
 */
package app.auth;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import io.reactivex.functions.Consumer;

public final class AuthCodeLoginConsumer implements Consumer {
    public final SilentLoginViewModel authFlow;

    public AuthCodeLoginConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.authFlow = silentLoginViewModel;
    }

    @Override
    public final void accept(Object obj) {
        AuthCodeResponse authCodeResponse = (AuthCodeResponse) obj;
        String action = authCodeResponse.getAction();
        // Null and empty actions are treated alike: an action of "" posts the whole response and
        // nothing to navigateAction.
        if (action == null || action.isEmpty()) {
            AsdkLog.v("basAuthCode: returning response authcode");
            this.authFlow.authCodeResponse.postValue(authCodeResponse);
        } else {
            AsdkLog.v("basAuthCode: response with actions, launching... WEB_ACTION");
            this.authFlow.navigateAction.postValue(authCodeResponse.getAction());
        }
        String loginMethod = SilentLoginViewModel.isFingerprintType() ? "Fingerprint_Authentication" : "Face Id_Authentication";
        TmoAnalytics.userLoginOutcome(loginMethod , "Auth Code", true, AsdkDateUtils.getDuration()).build();
    }
}
