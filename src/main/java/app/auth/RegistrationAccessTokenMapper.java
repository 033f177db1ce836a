/*
 * Maps a DAT response to the BAS registration access-token request. On success it calls the view
 * model's controller with the user info, the controller's UUID, the DAT token and whether silent
 * login is active. Otherwise it returns an error Observable carrying the response's ASDKException.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.ras.model.UserInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public final class RegistrationAccessTokenMapper implements Function {
    public final SilentLoginViewModel authFlow;
    public final UserInfo userInfo;

    public RegistrationAccessTokenMapper(SilentLoginViewModel silentLoginViewModel, UserInfo userInfo) {
        this.authFlow = silentLoginViewModel;
        this.userInfo = userInfo;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException {
        DatResponse datResponse = (DatResponse) obj;
        if (datResponse.isSuccess()) {
            // getUUID can throw ASDKException, which leaves apply and fails the stream.
            return this.authFlow.nalController.basRegistrationAccessToken(this.userInfo, this.authFlow.nalController.getUUID(), datResponse.getDatToken(), this.authFlow.silentLoginActive);
        }
        return Observable.error(datResponse.getASDKException());
    }
}
