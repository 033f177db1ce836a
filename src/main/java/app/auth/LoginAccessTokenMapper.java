/*
 * Maps a DAT response to the view model's access-token login request. It uses the captured
 * username, password and headers together with the response's DAT token. A login attempt is logged
 * before the request is made.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import java.util.Map;

import io.reactivex.functions.Function;

public final class LoginAccessTokenMapper implements Function {
    public final SilentLoginViewModel authFlow;
    public final String userName;
    public final String password;
    public final Map headers;

    public LoginAccessTokenMapper(SilentLoginViewModel silentLoginViewModel, String userName, String password, Map headers) {
        this.authFlow = silentLoginViewModel;
        this.userName = userName;
        this.password = password;
        this.headers = headers;
    }

    @Override
    public final Object apply(Object obj) {
        DatResponse datResponse = (DatResponse) obj;
        TmoAnalytics.userLoginAttempt("Login", "Access Token").build();
		// Whatever the controller returns for these credentials and the DAT token is returned
		// unchanged.
		return this.authFlow.nalController.loginAccessToken(this.userName, this.password, datResponse.getDatToken(), this.headers);
	}
}
