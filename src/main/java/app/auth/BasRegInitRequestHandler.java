/*
 * Turns a GeneralRequest into a POST call through the flow context's shared API client, labelled
 * "Bas Reg Init", and returns an Observable of the mapped result. Headers, URL and body come from
 * the request. The call runs on the RxJava io scheduler, and each Response goes to
 * BasRegResponseMapper. This handler is passed to the mapper, so its public isFirstAttempt and
 * sessionBuilder fields are reachable there.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Function;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;

import okhttp3.Response;

public final class BasRegInitRequestHandler implements Function {
    public final BasAgentImpl flowContext;
    public final boolean isFirstAttempt;
    public final SessionAction.Builder sessionBuilder;

    public BasRegInitRequestHandler(BasAgentImpl authFlowContext, boolean isFirstAttempt, SessionAction.Builder builder) {
        this.flowContext = authFlowContext;
        this.isFirstAttempt = isFirstAttempt;
        this.sessionBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;
        this.flowContext.apiClient.setName("Bas Reg Init");
        // cast sits before subscribeOn here, unlike the auth-init handler; subscribeOn applies to
        // the whole upstream, so both orders subscribe on the io scheduler.
        return this.flowContext.apiClient.applyHeaders(generalRequest.getHeaders()).applyUrl(generalRequest.getUrl()).applyRequestMethod("POST").applyPayload(generalRequest.getBody()).asObservable().cast(Response.class).subscribeOn(Schedulers.io()).map(new BasRegResponseMapper(this, generalRequest));
    }
}
