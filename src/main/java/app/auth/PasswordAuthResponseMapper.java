/*
 * Maps the raw HTTP response of a password-auth call to an AccessTokenResponse and records the
 * report data along the way. It marks the flow's report parameters as success and adds the HTTP
 * status to the session builder. It then builds a response-body session action from the request
 * and parses the token response with the manager's request parameters, prefs and DAT token, after
 * which those parameters are cleared. When a token is present and the user is not a not-me user,
 * the "id_token.direct" token is passed to checkPushValues.
 */
package app.auth;

import io.reactivex.functions.Function;
import kotlin.Pair;
import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.datsdk.internal.InternalRequestAgentKt;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remmodule.GenerateRemReport;

import java.io.IOException;

import okhttp3.Response;

public final class PasswordAuthResponseMapper implements Function {
    public final GeneralRequest request;
    public final AccessTokenSuccessStep state;

    public PasswordAuthResponseMapper(AccessTokenSuccessStep accessTokenSuccessStep, GeneralRequest generalRequest) {
        this.state = accessTokenSuccessStep;
        this.request = generalRequest;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        Response response = (Response) obj;
        // Set to success before the body is read, whatever the HTTP code turns out to be.
        GenerateRemReport.getPrimaryAppParams(this.state.flowName).setStatus("success");
        // An OkHttp response body can be read only once, so the string is kept and reused for both
        // the report and the parse.
        String responseBody = response.body().string();
        SessionAction.Builder builder = this.state.tokenRequestManager.sessionBuilder;
        Pair[] extraActionArr = new Pair[1];
        // The status goes in as text, e.g. code 200 becomes "200".
        extraActionArr[0] = new Pair("apiHttpStatus", "" + response.code());
        builder.addExtraAction(extraActionArr);
        // The request side of the report uses the original request's body and URL; a null result
        // skips the addSessionAction step below.
        SessionAction buildApiResponseBody = GenerateRemReport.buildApiResponseBody(this.state.tokenRequestManager.sessionBuilder, responseBody, this.request.getBody(), this.state.tokenRequestManager.networkTime.getSystemOrCachedTime(), this.request.getUrl(), this.state.flowName);
        String userId = this.state.userId;
        int code = response.code();
        AccessTokenSuccessStep accessTokenSuccessStep = this.state;
        TokenRequestManager tokenRequestManager = accessTokenSuccessStep.tokenRequestManager;
        AccessTokenResponse parseRasAccessTokenResponse = Utility.parseRasAccessTokenResponse(userId, responseBody, code, tokenRequestManager.requestParams, tokenRequestManager.rasPrefs, accessTokenSuccessStep.datToken);
        // Cleared right after parsing, so the next request on the same manager starts with an
        // empty map.
        this.state.tokenRequestManager.requestParams.clear();
        if (parseRasAccessTokenResponse.getAccessToken() != null) {
            String idToken = (String) parseRasAccessTokenResponse.getAccessToken().getIdTokens().get("id_token.direct");
            RunTimeVariables instance = RunTimeVariables.getInstance();
            String clientId = instance.getClientId();
            // valueOf throws if the stored environment name matches no Environment constant.
            Environment environment = Environment.valueOf(instance.getEnvironment());
            // Skipped for not-me users and when the token map has no "id_token.direct" entry.
            if (!RunTimeVariables.getInstance().isNotMeUser() && idToken != null) {
                InternalRequestAgentKt.InternalRequestAgent(clientId, environment).checkPushValues(idToken, "passwordAuth");
            }
        }
        if (buildApiResponseBody != null) {
            GenerateRemReport.addSessionAction(this.state.context, buildApiResponseBody, this.state.flowName);
        }
        return parseRasAccessTokenResponse;
    }
}
