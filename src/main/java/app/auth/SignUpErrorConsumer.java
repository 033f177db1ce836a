/*
 * Handles a failed access-token sign-up: every failure is sent to analytics, then the error is
 * posted as an exception event unless it reads as the user closing the UI.
 */
package app.auth;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.io.SDKIOException;

public final class SignUpErrorConsumer implements Consumer {
    public final SilentLoginViewModel loginViewModel;

    public SignUpErrorConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.loginViewModel = silentLoginViewModel;
    }

    @Override
    public final void accept(Object obj) {
        Throwable error = (Throwable) obj;
        TmoAnalytics.userLoginOutcome("Login", "Access Token Sign Up", false).setLoginFailReason(error.getMessage()).build();
        // A null message or the user-closed text is dropped unless the web toolbar close icon was
        // clicked. An SDKIOException is always posted, even with a null message.
        if ((error.getMessage() == null || error.getMessage().equalsIgnoreCase(ExceptionCode.USER_CLOSED_UI.getErrorDescription())) && !(error instanceof SDKIOException)) {
            if (!RunTimeVariables.getInstance().isWebFlowToolbarCloseIconClicked()) {
                return;
            }
        }
        // The close-icon flag is reset before posting, so a later error is judged without it.
        RunTimeVariables.getInstance().setWebFlowToolbarCloseIconClicked(false);
        this.loginViewModel.exceptionEvent.postValue(error);
    }
}
