/*
 * Handles the reply to a "bio_push" PIN request on the PIN view model. It clears the loading flag
 * and posts a clean 200 reply as the PIN result. Any other reply records an error code, counts a
 * retry, and then either posts "invalid_request" or fills the "bio_push" report parameters,
 * generates the report and posts true to failure.
 */
package app.auth;

import io.reactivex.functions.Consumer;
import android.text.TextUtils;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.pushhandlersdk.model.PinResponse;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;
import java.net.HttpURLConnection;

public final class BioPushResponseConsumer implements Consumer {
    public final PinViewModel bioViewModel;

    public BioPushResponseConsumer(PinViewModel pinViewModel) {
        this.bioViewModel = pinViewModel;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        PinResponse pinResponse = (PinResponse) obj;
        this.bioViewModel.loading.set(false);
        PrimaryAppParams primaryAppParams = GenerateRemReport.getPrimaryAppParams("bio_push");
        // Success needs status 200 and no error text; a null error and an empty error both count
        // as none.
        if (pinResponse.getStatusCode() == HttpURLConnection.HTTP_OK && (pinResponse.getError() == null || TextUtils.isEmpty(pinResponse.getError()))) {
            this.bioViewModel.pinResult.postValue(pinResponse);
            return;
        }
        // Status 400 is kept as the error code; any other failing status is stored as 1, which the
        // check below never treats as retryable.
        if (pinResponse.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
            this.bioViewModel.errorCode = pinResponse.getStatusCode();
        } else {
            this.bioViewModel.errorCode = 1;
        }
        // retryCount lives on the view model, so it accumulates across replies; the third failed
        // reply reaches i = 3 and always fails.
        int i = this.bioViewModel.retryCount + 1;
        this.bioViewModel.retryCount = i;
        // Outside the 5xx range and below the retry limit, a bad request is reported without failing the flow
        if (i < 3 && (pinResponse.getStatusCode() < 500 || pinResponse.getStatusCode() >= 600)) {
            PinViewModel pinViewModel = this.bioViewModel;
            if (pinViewModel.errorCode != 1) {
                pinViewModel.errorMessage.postValue("invalid_request");
                return;
            }
        }
        primaryAppParams.setStatus("failed");
        primaryAppParams.setSYSTEMMESSAGE(String.valueOf(this.bioViewModel.errorCode));
        if (pinResponse.getError() != null) {
            primaryAppParams.setUSERMESSAGE(pinResponse.getError());
        }
        // The report is keyed by the provider's current DAT and the "bio_push" name, the same name
        // under which the parameters above were fetched.
        GenerateRemReport.generateRemReport(this.bioViewModel.context, this.bioViewModel.datProvider.getCurrentDat(), "bio_push");
        this.bioViewModel.failure.postValue(Boolean.valueOf(true));
    }
}
