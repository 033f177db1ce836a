/*
 * Handles a failed bio push workflow for the PIN screen: it clears the loading flag, posts an
 * error message and records the failure as a bio_push session action. For the report, the
 * exception is handled into a builder, the action is built and stored, and the report is generated
 * from the current DAT.
 */
package app.auth;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

import java.util.List;

import io.reactivex.exceptions.CompositeException;
import io.reactivex.functions.Consumer;

/**
 * consumer class for bio push notification error
 */
public final class BioPushErrorConsumer
        implements Consumer {
    public final PinViewModel viewModel;

    public BioPushErrorConsumer(PinViewModel pinViewModel) {
        this.viewModel = pinViewModel;
    }


    @Override
    public final  void accept(Object obj) throws ASDKException {
        Throwable pushWorkFlowException = (Throwable) obj;
        final PinViewModel pinViewModel = viewModel;
        // Loading is cleared first, even when the error is null.
        pinViewModel.loading.set(false);
        if (null != pushWorkFlowException) {
            String pushWorkFlowerrorMessage =
                    pushWorkFlowException.getMessage();

            // For a composite error, the first inner exception's message replaces the composite's
            // own; an empty list keeps the composite message.
            if (pushWorkFlowException instanceof CompositeException) {

                CompositeException
                        pushWorkFlowAggregateException =
                        (CompositeException) pushWorkFlowException;
                List<Throwable> errors = pushWorkFlowAggregateException.getExceptions();
                if (errors.size() > 0) {
                    Throwable error =
                            errors.get(0);
                    pushWorkFlowerrorMessage = error.getMessage();
                }
            }
            viewModel.errorMessage.postValue(pushWorkFlowerrorMessage);
        }

        // The report steps run even for a null error, using a fresh builder so no earlier extras
        // are included.
        SessionAction.Builder bioPushSessionActionTracker = new SessionAction.Builder();
        GenerateRemReport.handleCheckedException(bioPushSessionActionTracker,
                pushWorkFlowException, (NetworkTime.getInstance().getSystemOrCachedTime()),
                "bio_push");

        SessionAction sessionAction = bioPushSessionActionTracker.build();
        GenerateRemReport.addSessionAction(viewModel.context, sessionAction, "bio_push");
        GenerateRemReport.generateRemReport(viewModel.context, viewModel.datProvider.getCurrentDat(), "bio_push");

    }
}
