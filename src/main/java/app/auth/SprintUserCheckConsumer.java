/*
 * For each access-token response, stores the user callback data on the agent. When that data
 * reports HTTP 303, it throws the unsupported-user custom exception so the response goes no
 * further.
 */
package app.auth;

import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.ras.RasAgentImpl;
import java.net.HttpURLConnection;

public final class SprintUserCheckConsumer implements Consumer {
    public final RasAgentImpl rasAgent;

    public SprintUserCheckConsumer(RasAgentImpl rasAgentImpl) {
        this.rasAgent = rasAgentImpl;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        // Stored even when null, so a response without callback data replaces any earlier value on
        // the agent.
        this.rasAgent.callBackData = ((AccessTokenResponse) obj).getSprintUserCallBackData();
        SprintUserCallBackData sprintUserCallBackData = this.rasAgent.callBackData;
        // For example, a status of 200 returns quietly, and so does null data; only 303 reaches
        // the throw below.
        if (sprintUserCallBackData == null || sprintUserCallBackData.getStatusCode() != HttpURLConnection.HTTP_SEE_OTHER) {
            return;
        }
        ExceptionCode exceptionCode = ExceptionCode.UN_SUPPORTED_SPRINT_USER;
        throw ExceptionHandler.getInstance().getCustomException(exceptionCode, exceptionCode.getErrorDescription());
    }
}
