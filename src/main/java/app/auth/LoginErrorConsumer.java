/*
 * Error handler for the silent auth-code login. A DAT token mismatch while attemptCount is 0
 * clears all stored DATs and retries the login once with the same headers and credentials. The
 * following post to pendingAction: a second mismatch, a "sign_up" or response-JSON message, or a
 * fallback-login exception. Anything else is posted as an exception event. Every error is sent to
 * analytics with its details and the login duration.
 */
package app.auth;

import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.utils.AsdkDateUtils;
import com.valsaro.datsdk.utils.DatUtils;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;

import java.util.Map;

public final class LoginErrorConsumer implements Consumer {
    public final SilentLoginViewModel viewModel;
    public final String userName;
    public final String passCode;
    public final Map headers;

    public LoginErrorConsumer(SilentLoginViewModel silentLoginViewModel, String userName, String passCode, Map headers) {
        this.viewModel = silentLoginViewModel;
        this.userName = userName;
        this.passCode = passCode;
        this.headers = headers;
    }

    @Override
    public final void accept(Object obj) {
        Throwable error = (Throwable) obj;
        String message = error.getMessage();
        if (error instanceof CustomException.DatTokenMisMatchException) {
            SilentLoginViewModel silentLoginViewModel = this.viewModel;
            // attemptCount is shared on the view model. For example, a first mismatch sees 0,
            // clears the DATs, logs in again and sets the count to 1. A second mismatch sees 1,
            // posts pendingAction and resets the count to 0.
            if (silentLoginViewModel.attemptCount == 0) {
                DatUtils.clearAllDats(silentLoginViewModel.appContext);
                this.viewModel.loginWithAuthCodeFlow(this.headers, this.userName, this.passCode);
                this.viewModel.attemptCount++;
            } else {
                silentLoginViewModel.pendingAction.postValue(Boolean.valueOf(true));
                this.viewModel.attemptCount = 0;
            }
        } else if (message != null && (message.equals("sign_up") || message.toUpperCase().contains("responseDataJSON".toUpperCase()))) {
            this.viewModel.pendingAction.postValue(Boolean.valueOf(true));
        } else if (error instanceof ServiceException.FallBackLoginException) {
            this.viewModel.pendingAction.postValue(Boolean.valueOf(true));
        } else {
            this.viewModel.exceptionEvent.postValue(error);
        }
        // Loading is cleared only while attemptCount is 0. After a first mismatch the count is 1,
        // so loading stays on for the retried login.
        if (this.viewModel.attemptCount == 0) {
            this.viewModel.setLoading(false);
        }
        // Runs for every error, including the mismatch that starts a retry.
        TmoAnalytics.userLoginOutcome("Login", "Auth Code", false, AsdkDateUtils.getDuration()).setLoginFailReason(ExceptionHandler.getInstance().getErrorDetails(error)).build();
    }
}
