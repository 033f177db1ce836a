/*
 * Handles errors from the auth-code sign-up login by recording a failed login outcome and deciding
 * whether to pass the error on to the view model.
 */
package app.auth;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.io.SDKIOException;

import io.reactivex.functions.Consumer;

/**
 * consumer class for login error (app login)
 */
public final class AuthCodeLoginErrorConsumer
        implements Consumer {

    public final SilentLoginViewModel viewModel;

    public AuthCodeLoginErrorConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.viewModel = silentLoginViewModel;
    }

    @Override
    public final void accept(Object obj) {
        final Throwable error = (Throwable) obj;
        TmoAnalytics.userLoginOutcome("Login", "Auth Code Sign Up", false)
                .setLoginFailReason(error.getMessage()).build();
        // A null message, or the user-closed-UI description, is dropped silently unless the error
        // is an SDKIOException or the web flow close icon was clicked; in those cases it still
        // reaches exceptionEvent.
        if ((null == error.getMessage() ||
                error.getMessage().equalsIgnoreCase(ExceptionCode.USER_CLOSED_UI.getErrorDescription())) &&
                        !(error instanceof SDKIOException) &&
                        !RunTimeVariables.getInstance().isWebFlowToolbarCloseIconClicked()) {
            return;
        }
        // The close-icon flag is reset before posting, so it affects only this one error.
        RunTimeVariables.getInstance().setWebFlowToolbarCloseIconClicked(false);
        viewModel.exceptionEvent.postValue(error);
    }
}
