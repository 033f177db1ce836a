/*
 * Maps an OkHttp Response to its body string and records the call for reporting along the way. It
 * tags the shared session builder with the HTTP status and builds a session action from the body
 * and request. It stores that action both in the report store and in the agent's sessionActions
 * list, then generates the report.
 */
package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;
import kotlin.Pair;
import io.reactivex.functions.Function;

import java.io.IOException;

import okhttp3.Response;

public final class BasApiResponseMapper implements Function {
    public final GeneralRequest request;
    public final BasApiParent parent;

    public BasApiResponseMapper(BasApiParent parent, GeneralRequest request2) {
        this.parent = parent;
        this.request = request2;
    }

    @Override
    public final Object apply(Object obj) throws ASDKException, IOException {
        Response response = (Response) obj;
        // string() reads the whole body once and may throw IOException; the same string is both
        // reported and returned.
        String responseBody = response.body().string();
        SessionAction.Builder builder = this.parent.sessionBuilder;
        Pair[] extraActionArr = new Pair[1];
        // Example: a 404 response adds the pair apiHttpStatus to "404" to the builder that parent
        // shares.
        extraActionArr[0] = new Pair("apiHttpStatus", String.valueOf(response.code()));
        builder.addExtraAction(extraActionArr);
        // A fixed endpoint label and the "missing_flow" flow name are passed, whatever the
        // request's actual URL is.
        SessionAction build = GenerateRemReport.buildApiResponseBody(this.parent.sessionBuilder, responseBody, this.request.getBody(), this.parent.agent.networkTime.getSystemOrCachedTime(), "bas/v3/reg/delete", "missing_flow");
        GenerateRemReport.addSessionAction(this.parent.agent.context, build, "missing_flow");
        this.parent.agent.sessionActions.add(build);
        // The report is generated only after the new action has been added, so the report can
        // include it.
        GenerateRemReport.generateRemReport(this.parent.agent.context, this.parent.dat, "missing_flow");
        return responseBody;
    }
}
