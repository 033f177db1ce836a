/*
 * Handles errors from the forgot-password access-token flow by recording a failed login outcome
 * and posting the error to the view model, unless it is a quiet user close.
 */
package app.auth;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.io.SDKIOException;

import io.reactivex.functions.Consumer;

/**
 * consumer class for Forgot password error
 */
public final class ForgotPasswordErrorConsumer
        implements Consumer {

    public final SilentLoginViewModel viewModel;

    public ForgotPasswordErrorConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.viewModel = silentLoginViewModel;
    }

    @Override
    public final void accept(Object obj) {
        Throwable error = (Throwable) obj;
        TmoAnalytics.userLoginOutcome("Login", "Access Token Forgot Password", false)
                .setLoginFailReason(error.getMessage()).build();
        // An ASDKException whose code equals the bad-request code shows its message as plain error
        // text instead of raising the exception event.
        if (error instanceof ASDKException) {
            ASDKException aSDKException = (ASDKException) error;
            if (aSDKException.getCode().equals(ExceptionCode.BAD_REQUEST.getErrorCode())) {
                viewModel.errorMessage.postValue(aSDKException.getMessage());
                return;
            }
        }
        // The error is held back only when its message equals the user-closed-UI description, it
        // is not an SDKIOException and the close icon was not clicked; the close-icon flag is
        // reset only on the posting path.
        if (null == error.getMessage() ||
                !error.getMessage().equalsIgnoreCase(ExceptionCode.USER_CLOSED_UI.getErrorDescription()) ||
                error instanceof SDKIOException ||
                RunTimeVariables.getInstance().isWebFlowToolbarCloseIconClicked()) {
            RunTimeVariables.getInstance().setWebFlowToolbarCloseIconClicked(false);
            viewModel.exceptionEvent.postValue(error);
        }
    }
}
