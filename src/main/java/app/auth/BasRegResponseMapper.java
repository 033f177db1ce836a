package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.remmodule.GenerateRemReport;

import java.io.IOException;
import java.net.HttpURLConnection;

import io.reactivex.functions.Function;
import kotlin.Pair;
import okhttp3.Response;

/**
 * Reads the "Bas Reg Init" response: a non-200 status fails with a service exception keyed by the
 * status; a 200 is recorded as a session action of the flow and its body (the server's UAF
 * registration request) is passed on.
 */
public final class BasRegResponseMapper implements Function {
    public final BasRegInitRequestHandler handler;
    public final GeneralRequest request;

    public BasRegResponseMapper(BasRegInitRequestHandler handler, GeneralRequest request) {
        this.handler = handler;
        this.request = request;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException {
        Response response = (Response) obj;
        String body = response.body() != null ? response.body().string() : "";
        int status = response.code();
        // The handler's flag tells the auth-code registration from the access-token one.
        String flow = handler.isFirstAttempt ? "auth_code" : "access_token";
        handler.sessionBuilder.addTimestamp("apiEndTime", handler.flowContext.networkTime.getSystemOrCachedTime())
                .addExtraAction(new Pair[]{new Pair("apiHttpStatus", String.valueOf(status))});
        if (status != HttpURLConnection.HTTP_OK) {
            throw ExceptionHandler.getInstance().getServiceException(ExceptionCode.get(String.valueOf(status)), response.message());
        }
        SessionAction action = GenerateRemReport.buildApiResponseBody(handler.sessionBuilder, body, request.getBody(),
                handler.flowContext.networkTime.getSystemOrCachedTime(), "bas/v3/reg/init", flow);
        handler.flowContext.sessionActions.add(action);
        GenerateRemReport.addSessionAction(handler.flowContext.context, action, flow);
        return body;
    }
}
