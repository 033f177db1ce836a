/*
 * Consumes an AccessTokenResponse from the token call, reports the login outcome to analytics,
 * then hands the response to the silent-login view model. Analytics takes one of three branches.
 * Sprint user callback data means a failure with a fixed reason. A missing access token means a
 * failure whose reason carries the response code and error text. Anything else is a success.
 */
package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import io.reactivex.functions.Consumer;
public final class AccessTokenResultHandler implements Consumer {

    public final SilentLoginViewModel loginCallback;



    public AccessTokenResultHandler(SilentLoginViewModel authController) {
        this.loginCallback = authController;
    }

    @Override
    public void accept(Object obj) {
        AccessTokenResponse accessTokenResponse = (AccessTokenResponse) obj;
        // Stays empty when the description is null or empty, so the reason then ends in "msg=".
        String errorDescription = "";
        if (accessTokenResponse.getSprintUserCallBackData() != null) {
            TmoAnalytics.userLoginOutcome("Login", "Access Token", false, AsdkDateUtils.getDuration()).setLoginFailReason("Sprint User Login").build();
        } else if (accessTokenResponse.getAccessToken() == null) {
            if (!(accessTokenResponse.getErrorDescription() == null || accessTokenResponse.getErrorDescription().isEmpty())) {
                errorDescription = accessTokenResponse.getErrorDescription();
            }
            // Example: code 401 with description invalid_grant gives "code=401", a newline, then
            // "msg=invalid_grant".
            StringBuilder sb = new StringBuilder("code=");
            sb.append(accessTokenResponse.getResponseCode());
            sb.append("\nmsg=".concat(String.valueOf(errorDescription)));
            TmoAnalytics.userLoginOutcome("Login", "Access Token", false).setLoginFailReason(sb.toString()).build();
        } else {
            TmoAnalytics.userLoginOutcome("Login", "Access Token", true, AsdkDateUtils.getDuration()).build();
        }
        // Runs after every branch, failures included, so the view model always receives the
        // response.
        this.loginCallback.handleAccessTokenResult(accessTokenResponse);
    }
}
