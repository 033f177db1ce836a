package auth;

import app.auth.SilentLoginViewModel;
import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import io.reactivex.functions.Consumer;

/**
 * Records the forgot-password outcome of the auth-code flow and hands the auth code to the screen.
 */
public final class AuthCodeResponseConsumer implements Consumer {
    private final SilentLoginViewModel viewModel;

    public AuthCodeResponseConsumer(SilentLoginViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void accept(Object obj) {
        AuthCodeResponse authCodeResponse = (AuthCodeResponse) obj;
        TmoAnalytics.userLoginOutcome("Login", "Auth Code Forgot Password", true, AsdkDateUtils.getDuration()).build();
        viewModel.authCodeResponse.postValue(authCodeResponse);
    }
}
