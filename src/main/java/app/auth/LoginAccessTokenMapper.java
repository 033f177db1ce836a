package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import java.util.Map;

import io.reactivex.functions.Function;

/**
 * Swaps a DAT token for an access token.
 */
public final class LoginAccessTokenMapper implements Function {
    public final SilentLoginViewModel authFlow;
    public final String clientId;
    public final String clientSecret;
    public final Map headers;

    public LoginAccessTokenMapper(SilentLoginViewModel silentLoginViewModel, String str, String str2, Map map) {
        this.authFlow = silentLoginViewModel;
        this.clientId = str;
        this.clientSecret = str2;
        this.headers = map;
    }

    @Override
    public final Object apply(Object obj) {
        DatResponse datResponse = (DatResponse) obj;
        // The login attempt is logged before the call is made.
        TmoAnalytics.userLoginAttempt("Login", "Access Token").build();
		return this.authFlow.nalController.loginAccessToken(this.clientId, this.clientSecret, datResponse.getDatToken(), this.headers);
	}
}
