/*
 * Logs a successful "Access Token Forgot Password" login outcome with the elapsed duration, then
 * hands the AccessTokenResponse to the view model's handleAccessTokenResult. The analytics event
 * is built first, so it is sent even if handling the result fails.
 */
package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import io.reactivex.functions.Consumer;

public final class ForgotPasswordTokenConsumer implements Consumer {
    public final SilentLoginViewModel authFlow;

    public ForgotPasswordTokenConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.authFlow = silentLoginViewModel;
    }

    @Override
    public final void accept(Object obj) {
        AccessTokenResponse accessTokenResponse = (AccessTokenResponse) obj;
        TmoAnalytics.userLoginOutcome("Login", "Access Token Forgot Password", true, AsdkDateUtils.getDuration()).build();
        this.authFlow.handleAccessTokenResult(accessTokenResponse);
    }
}
