/*
 * Saves the access token response's sprint-user callback data on the RAS agent and fails the
 * stream when that data carries HTTP 303.
 */
package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.ras.RasAgentImpl;
import io.reactivex.functions.Consumer;
import java.net.HttpURLConnection;

public final class SprintUserConsumer implements Consumer {
    public final RasAgentImpl rasAgent;

    public SprintUserConsumer(RasAgentImpl rasAgentImpl) {
        this.rasAgent = rasAgentImpl;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        // The data is stored before the check, so it stays on the agent even when the exception is
        // thrown; null data never throws.
        this.rasAgent.callBackData = ((AccessTokenResponse) obj).getSprintUserCallBackData();
        if (this.rasAgent.callBackData != null && this.rasAgent.callBackData.getStatusCode() == HttpURLConnection.HTTP_SEE_OTHER) {
            ExceptionCode code = ExceptionCode.UN_SUPPORTED_SPRINT_USER;
            // The custom exception reaches the stream's error path with the code's own
            // description.
            throw ExceptionHandler.getInstance().getCustomException(code, code.getErrorDescription());
        }
    }
}
