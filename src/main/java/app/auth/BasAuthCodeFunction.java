/*
 * Takes the DAT response emitted upstream and requests a BAS auth code from the view model's
 * nalController, pairing the device UUID with the DAT token.
 */
package app.auth;

import com.valsaro.datsdk.dat.model.DatResponse;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import io.reactivex.functions.Function;

/**
 * Bas auth function
 */
public final class BasAuthCodeFunction implements Function {

    public final SilentLoginViewModel viewModel;

    public BasAuthCodeFunction(SilentLoginViewModel silentLoginViewModel) {
        this.viewModel = silentLoginViewModel;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException {
        DatResponse datResponse= (DatResponse) obj;
        // The UUID is fetched again on each apply rather than stored.
        final String uuid = viewModel.nalController.getUUID();
        return viewModel.nalController.
                basAuthCode(uuid, datResponse.getDatToken());
    }
}
