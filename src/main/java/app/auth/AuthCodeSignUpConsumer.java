/*
 * Logs a successful "Auth Code Sign Up" outcome with the elapsed duration, then posts the received
 * auth code response to the view model's authCodeResponse. The analytics event is built before the
 * response is posted.
 */
package app.auth;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import io.reactivex.functions.Consumer;

public final class AuthCodeSignUpConsumer implements Consumer {
    public final SilentLoginViewModel authFlow;

    public AuthCodeSignUpConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.authFlow = silentLoginViewModel;
    }

    @Override
    public final void accept(Object obj) {
        AuthCodeResponse authCodeResponse = (AuthCodeResponse) obj;
        TmoAnalytics.userLoginOutcome("Login", "Auth Code Sign Up", true, AsdkDateUtils.getDuration()).build();
        this.authFlow.authCodeResponse.postValue(authCodeResponse);
    }
}
