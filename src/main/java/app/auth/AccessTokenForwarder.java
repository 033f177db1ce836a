/*
 * Forwards each emitted AccessTokenResponse unchanged to the view model's accessTokenResponse
 * LiveData, without checking its action.
 */
package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import io.reactivex.functions.Consumer;

public final class AccessTokenForwarder implements Consumer {
    public final SilentLoginViewModel controller;

    public AccessTokenForwarder(SilentLoginViewModel authController) {
        this.controller = authController;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.accessTokenResponse.postValue((AccessTokenResponse) obj);
    }
}
