/*
 * Turns the raw HTTP Response of the registration-list call into a JSONObject and records the call
 * for reporting. The body is read once, the HTTP status is added to the mapper's session builder,
 * and a report action is built from the response body, the request body and the current time. That
 * action is stored for the report and added to the presenter's session list, and the report is
 * generated before the body is parsed.
 */
package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import io.reactivex.functions.Function;

/**
 * Api response function
 */
public final class ApiResponseFunction implements Function {
    public final RegistrationListMapper remContext;
    public final GeneralRequest request;

    public ApiResponseFunction(RegistrationListMapper registrationListMapper,
                               GeneralRequest generalRequest) {
        this.remContext = registrationListMapper;
        this.request = generalRequest;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException,
            JSONException {
        Response response = (Response) obj;
        // OkHttp lets a response body be read only once, so the string is kept and reused for both
        // the report and the returned JSON.
        String responseBody = response.body().string();
        int code = response.code();
        SessionAction.Builder builder = remContext.sessionBuilder;
        builder.addExtraAction(new Pair("apiHttpStatus", String.valueOf(code)));
        SessionAction action =
                GenerateRemReport.buildApiResponseBody(
                        builder,
                        responseBody,
                        request.getBody(),
                        remContext.presenter.networkTime.getSystemOrCachedTime(),
                        "bas/v3/reg/list", "missing_flow");
        GenerateRemReport.addSessionAction(remContext.presenter.context, action, "missing_flow");

        remContext.presenter.sessionActions.add(action);
        GenerateRemReport.generateRemReport(remContext.presenter.context, remContext.flow, "missing_flow");
        // A body that is not a JSON object throws JSONException here, after the report has already
        // been generated.
        return new JSONObject(responseBody);
    }
}
