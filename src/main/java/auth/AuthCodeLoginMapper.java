package auth;

import app.auth.SilentLoginViewModel;
import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.Map;

import io.reactivex.functions.Function;

/**
 * Opens the forgot-password page of the auth-code flow for the typed user name, with the DAT as
 * the transaction id.
 */
public final class AuthCodeLoginMapper implements Function {
    private final SilentLoginViewModel viewModel;
    private final String username;
    private final Map oauthParams;

    public AuthCodeLoginMapper(SilentLoginViewModel viewModel, String username, Map oauthParams) {
        this.viewModel = viewModel;
        this.username = username;
        this.oauthParams = oauthParams;
    }

    @Override
    public Object apply(Object obj) throws ASDKException {
        DatResponse datResponse = (DatResponse) obj;
        return viewModel.nalController.forgotPasswordAuthCode(viewModel.appContext, oauthParams,
                datResponse.getDatToken(), username);
    }
}
