/*
 * Handles the HTTP response of a registration finish call. It reads the body, records the status
 * and a built API-response session action, and passes the body text on. The owning
 * BasAuthFinishFunction supplies the retry and biometric flags, the action builder, and the
 * session whose clock, context and action list are used.
 */
package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

import java.io.IOException;

import kotlin.Pair;
import okhttp3.Response;
import io.reactivex.functions.Function;

public final class ApiResponseHandler2 implements Function {
    public final GeneralRequest request;
    public final BasAuthFinishFunction finishFunction;

    public ApiResponseHandler2(BasAuthFinishFunction basAuthFinishFunction, GeneralRequest generalRequest) {
        this.finishFunction = basAuthFinishFunction;
        this.request = generalRequest;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException {
        Response response = (Response) obj;
        // An OkHttp body can be read only once, so it is read into a string here and used both for
        // the report and as the return value.
        String responseBody = response.body().string();
        int code = response.code();
        BasAuthFinishFunction basAuthFinishFunction = this.finishFunction;
        // If isRetry is false the step is "access_token". If isRetry is true, it is "bio_push"
        // when isBioRegistered is true and "auth_code" otherwise.
        String stepName = basAuthFinishFunction.isRetry ? basAuthFinishFunction.isBioRegistered ? "bio_push" : "auth_code" : "access_token";
        // Added before buildApiResponseBody so that the built action carries the status.
        basAuthFinishFunction.actionBuilder.addExtraAction(new Pair("apiHttpStatus", String.valueOf(code)));
        SessionAction.Builder actionBuilder = this.finishFunction.actionBuilder;
        String body = this.request.getBody();
        long systemOrCachedTime = this.finishFunction.session.networkTime.getSystemOrCachedTime();
        boolean isRetry = this.finishFunction.isRetry;
        // The reported endpoint depends on which registration finish call was made
        SessionAction action = GenerateRemReport.buildApiResponseBody(actionBuilder, responseBody, body, systemOrCachedTime,
                isRetry ? "bas/v3/reg/finish/code" : "bas/v3/reg/finish", stepName);
        GenerateRemReport.addSessionAction(this.finishFunction.session.context, 
        		action, 
        		stepName);
        this.finishFunction.session.sessionActions.add(action);

        // A non-success status is not turned into an error here; the body is returned either way.
        return responseBody;
    }

}
