/*
 * Uses the DAT token from the upstream DatResponse to start an auth-code login with the stored
 * credentials and extra parameters, returning whatever nalController.loginAuthCode returns.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import java.util.Map;

import io.reactivex.functions.Function;

/**
 * Login auth code function
 */
public final class LoginAuthCodeFunction implements Function {

    public final SilentLoginViewModel viewModel;
    public final String userName;
    public final String password;
    /**
     * Passed on unchanged to loginAuthCode; the raw Map type leaves key and value types unchecked.
     */
    public final Map extraParams;

    public LoginAuthCodeFunction(SilentLoginViewModel silentLoginViewModel, String userName, String password, Map extraParams) {
        this.viewModel = silentLoginViewModel;
        this.userName = userName;
        this.password = password;
        this.extraParams = extraParams;
    }

    @Override
    public final Object apply(Object obj)  {

        DatResponse datResponse = (DatResponse) obj;
        // The attempt is recorded before the call, so it is counted even if loginAuthCode throws.
        TmoAnalytics.userLoginAttempt("Login", "Auth Code").build();
        return viewModel.nalController.loginAuthCode(userName, password, datResponse.getDatToken(),
                extraParams);

    }
}
