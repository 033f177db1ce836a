/*
 * Handles a failed bio push request by clearing the PIN view model's loading flag and posting the
 * error text for the UI. It then records the error as a session action under "bio_push" and
 * generates a report using the view model's current dat.
 */
package app.auth;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;
import io.reactivex.functions.Consumer;

public final class BioPushErrorHandler implements Consumer {
    public final PinViewModel viewModel;

    public BioPushErrorHandler(PinViewModel pinViewModel) {
        this.viewModel = pinViewModel;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        Throwable error = (Throwable) obj;
        this.viewModel.loading.set(false);
        // The message is posted only for a non-null error, but the error is still passed to the
        // report step below either way.
        if (error != null) {
            this.viewModel.errorMessage.postValue(error.getMessage());
        }
        SessionAction.Builder builder = new SessionAction.Builder();
        // The timestamp comes from the shared NetworkTime singleton and may be a cached time.
        GenerateRemReport.handleCheckedException(builder, error, NetworkTime.getInstance().getSystemOrCachedTime(), "bio_push");
        SessionAction build = builder.build();
        GenerateRemReport.addSessionAction(this.viewModel.context, build, "bio_push");
        GenerateRemReport.generateRemReport(this.viewModel.context, this.viewModel.datProvider.getCurrentDat(), "bio_push");
    }
}
