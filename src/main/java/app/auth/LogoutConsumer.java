package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.remmodule.GenerateRemReport;

import com.valsaro.ras.model.LogoutResponse;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Function;
import kotlin.Pair;
import okhttp3.Response;

/**
 * Records the logout service's answer (status and body) in the "logout" report and turns it into
 * a signed-out LogoutResponse carrying that session action. A refused logout fails with the HTTP
 * error of its code (the local session was already cleared before the call).
 */
public final class LogoutConsumer implements Function {
    public final LogoutRequestMapper mapper;
    public final GeneralRequest request;

    public LogoutConsumer(LogoutRequestMapper mapper, GeneralRequest request) {
        this.mapper = mapper;
        this.request = request;
    }

    @Override
    public Object apply(Object obj) throws Exception {
        Response response = (Response) obj;
        AuthHost host = mapper.requestFlow;
        String body = response.body() != null ? response.body().string() : "";
        host.sessionBuilder.addExtraAction(new Pair<>("apiHttpStatus", "" + response.code()));
        SessionAction action = GenerateRemReport.buildApiResponseBody(host.sessionBuilder, body, request.getBody(),
                host.networkTime.getSystemOrCachedTime(), request.getUrl(), "logout");
        List<SessionAction> actions = new ArrayList<>();
        if (action != null) {
            GenerateRemReport.addSessionAction(mapper.context, action, "logout");
            actions.add(action);
        }
        if (!response.isSuccessful()) {
            throw com.valsaro.exceptionhandlersdk.exception.ExceptionSingleton.Companion.getHttpError(response.code());
        }
        return new LogoutResponse(Boolean.TRUE, actions);
    }
}
