/*
 * Routes a login result to the view model: access-token results go to handleAccessTokenResult and
 * auth-code results are posted to authCodeResponse. Bare results are first wrapped in a Response,
 * so both delivery shapes share one path.
 */
package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.AuthCodeResponse;

import io.reactivex.functions.Consumer;

/**
 * consumer class for getting auth code
 */
public final class AuthResponseConsumer
        implements Consumer {
    public final SilentLoginViewModel viewModel;

    public AuthResponseConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.viewModel = silentLoginViewModel;
    }


    @Override
    public final void accept(Object obj) {
        // the fallback login's listeners hand on the result itself, the server action the Response around it
        if (obj instanceof AccessTokenResponse || obj instanceof AuthCodeResponse) obj = new com.valsaro.commonssdk.utils.Response(obj);
        // Any other item that is not a Response throws ClassCastException here.
        com.valsaro.commonssdk.utils.Response response = (com.valsaro.commonssdk.utils.Response) obj;
        // A null item or a Response with no result is ignored; results of any other type also fall
        // through with no action.
        if (null == response || null == response.getResult()) {
            return;
        }
        if (response.getResult() instanceof AccessTokenResponse) {

            final AccessTokenResponse accessTokenResponse = (AccessTokenResponse) response.getResult();
            viewModel.handleAccessTokenResult(accessTokenResponse);
        } else if (response.getResult() instanceof AuthCodeResponse) {

            final AuthCodeResponse authCodeResponse = (AuthCodeResponse) response.getResult();
            viewModel.authCodeResponse.postValue(authCodeResponse);
        }
    }
}
