/*
 * Maps an OkHttp response from the auth init call to its body text, recording the end time and
 * HTTP status in the session builder first. Any status other than 200 is raised as a service
 * exception keyed by the status code. On 200 it builds a session action from the response and
 * request bodies. It adds that action to the flow's action list and to the report, then returns
 * the body.
 */
package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.remmodule.GenerateRemReport;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;

public final class ApiResponseHandler implements io.reactivex.functions.Function {
    @Override
    public final Object apply(Object obj) throws ASDKException, IOException, JSONException {
        Response response = (Response) obj;
        // The body is read once, before branching, because an OkHttp body can only be consumed a
        // single time.
        String resStr = response.body().string();
        int status = response.code();

        context.sessionBuilder.addTimestamp("apiEndTime", context.flowContext.networkTime.getSystemOrCachedTime()).addExtraAction(
                new Pair[]{new Pair("apiHttpStatus", String.valueOf(status))});

        if (status != HttpURLConnection.HTTP_OK) {
            String errorMessage = response.message();
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                if (resStr.contains("error_description")) {
                    JSONObject jsonObject = new JSONObject(resStr);

                    // For a 404 body {"error_description":"user not found"} the message becomes
                    // "user not found"; an empty value falls back to the HTTP reason phrase, as do
                    // all other statuses.
                    errorMessage = jsonObject.getString("error_description").isEmpty()
                            ? response.message() : jsonObject.getString("error_description");
                }

            }

            throw ExceptionHandler.getInstance().getServiceException(
                    ExceptionCode.get(String.valueOf(status)), errorMessage);
        }

        SessionAction action = GenerateRemReport.buildApiResponseBody(context.sessionBuilder, resStr, request.getBody(),
                context.flowContext.networkTime.getSystemOrCachedTime(),
                "bas/v3/auth/init", context.flowName);
        context.flowContext.sessionActions.add(action);
        GenerateRemReport.addSessionAction(context.flowContext.context, action, context.flowName);

        return resStr;
    }

    public final BasAuthRequestHandler context;
    public final GeneralRequest request;

    public ApiResponseHandler(BasAuthRequestHandler context, GeneralRequest request) {
        this.context = context;
        this.request = request;
    }

}
