package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import rh.c_2;

/**
 * Passes each token response unchanged to the controller's token stream.
 */
public final class AccessTokenForwarder implements c_2 {
    public final AuthController controller;

    public AccessTokenForwarder(AuthController authController) {
        this.controller = authController;
    }

    @Override
    public final void accept(Object obj) {
        this.controller.accessTokenResponse.j((AccessTokenResponse) obj);
    }
}
