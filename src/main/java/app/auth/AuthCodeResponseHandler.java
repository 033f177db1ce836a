package app.auth;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Function;
import kotlin.Pair;
import okhttp3.Response;

/**
 * Parses the legacy auth code answer (Utility.parseRasAuthCodeResponse, which stores the code and
 * session and throws for refused answers) and reports it under the call's flow.
 */
public final class AuthCodeResponseHandler implements Function {
    public final AuthCodeRequestMapper mapper;
    public final GeneralRequest request;

    public AuthCodeResponseHandler(AuthCodeRequestMapper mapper, GeneralRequest request) {
        this.mapper = mapper;
        this.request = request;
    }

    @Override
    public Object apply(Object obj) throws Exception {
        Response response = (Response) obj;
        AuthHost host = mapper.authHost;
        String flowName = mapper.flowName;
        String body = response.body() != null ? response.body().string() : "";
        host.sessionBuilder.addExtraAction(new Pair<>("apiHttpStatus", "" + response.code()));
        SessionAction action = GenerateRemReport.buildApiResponseBody(host.sessionBuilder, body, request.getBody(),
                host.networkTime.getSystemOrCachedTime(), request.getUrl(), flowName);
        host.rasPrefs = RasPrefs.getInstance();
        AuthCodeResponse parsed = Utility.parseRasAuthCodeResponse(mapper.userName, body, response.code(), host.requestParams, host.rasPrefs);
        host.requestParams.clear();
        GenerateRemReport.getPrimaryAppParams(flowName).setStatus("success");
        if (action != null) {
            GenerateRemReport.addSessionAction(mapper.context, action, flowName);
        }
        return parsed;
    }
}
