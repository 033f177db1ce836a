/*
 * Handles failures of the BAS auth-code step. It logs the error and records a failed login outcome
 * labelled by biometric type, then sends the error to one view-model channel. Checks run in order
 * and the first match returns: server actions go to navigateAction, matching custom exceptions set
 * loginStatus, lockout and no-lock messages become localized errorMessage text, cancellation goes
 * to resultEvent, and anything else goes to exceptionEvent.
 */
package app.auth;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.commonssdk.utils.BasUtils;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.exception.service.ServiceException;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.velledex.cacheengine.R;

import io.reactivex.functions.Consumer;

/**
 * consumer class for getting bas auth code error
 */
public final class BasAuthErrorConsumer
        implements Consumer {

    public final SilentLoginViewModel viewModel;

    public BasAuthErrorConsumer(SilentLoginViewModel silentLoginViewModel) {
        this.viewModel = silentLoginViewModel;
    }

    @Override
    public final void accept(Object obj) {
        final Throwable error = (Throwable) obj;
        AsdkLog.v(ErrorMessages.appendErrorMessage(error, new StringBuilder("basAuthCode: error: ")));
        // The label falls back to face whenever isFingerprintType is false, so any non-fingerprint
        // type is reported as face.
        String loginMethod =
                SilentLoginViewModel.isFingerprintType() ?
                        "Fingerprint_Authentication" :
                        "Face Id_Authentication";
        TmoAnalytics.userLoginOutcome(loginMethod, "Auth Code", false).setLoginFailReason(ExceptionHandler.getInstance().getErrorDetails(error)).build();

        // For a server-actions exception, the message is passed on as the navigation payload
        // rather than shown.
        if (error instanceof ServiceException.ServerActionsException) {
            AsdkLog.v("basAuthCode: error with actions, launching... WEB_ACTION");
            viewModel.navigateAction.postValue(error.getMessage());
            return;
        }
        // Matches when the message holds a deregister action or NO_MATCH. loginStatus then carries
        // whether a deregister action was found, so a NO_MATCH without one posts false.
        if (((error instanceof CustomException.NokNokException) && ( viewModel.nalController.containsDeregisterAction(error.getMessage()) || (null != error.getMessage() && error.getMessage().contains("NO_MATCH")))) ) {
                AsdkLog.v("basAuthCode: error from NOK NOK, error contains deregister action");
                viewModel.silentLoginActive = viewModel.nalController.
                        containsDeregisterAction(error.getMessage());
                viewModel.loginStatus.postValue(viewModel.silentLoginActive);

            return;
        }
        // A null message skips the message checks below and reaches the generic exception path.
        if (null != error.getMessage() && error.getMessage().contains("USER_LOCKOUT")) {
            // The lockout text depends on the current biometric type: FaceId picks the face string
            // and any other type picks the fingerprint string.
            int lockoutMessageId =
                    BasUtils.getBioMetricType().equals(BasUtils.BiometryType.FaceId.toString()) ?
                            R.string.nok_nok_user_lockout_face_error_message :
                            R.string.nok_nok_user_lockout_fingerprint_error_message;
            viewModel.errorMessage.postValue(viewModel.appContext.getString(lockoutMessageId));
            return;
        }

        if (null != error.getMessage() && error.getMessage().contains("no lock")) {
            viewModel.errorMessage.postValue(viewModel.appContext.getString(R.string.no_lock_error_message));
            return;
        }
        // CANCELED from this exception type goes to resultEvent instead of exceptionEvent; the
        // same word on other error types reaches the generic path.
        if (error instanceof CustomException.NokNokException && null != error.getMessage() && error.getMessage().contains("CANCELED")) {
            viewModel.resultEvent.postValue(error);
            return;
        }

        viewModel.exceptionEvent.postValue(error);
    }
}
