/*
 * Turns a GeneralRequest into a POST call through the flow context's shared API client, labelled
 * "Bas Auth Init", and returns an Observable of the mapped result. Headers, URL and body all come
 * from the request. The call is subscribed on the RxJava io scheduler and cast to an OkHttp
 * Response. It is then mapped by ApiResponseHandler, which receives this handler and the original
 * request.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Function;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;

import okhttp3.Response;

public final class BasAuthRequestHandler implements Function {
    public final BasAgentImpl flowContext;
    public final SessionAction.Builder sessionBuilder;
    public final String flowName;

    public BasAuthRequestHandler(BasAgentImpl authFlowContext, SessionAction.Builder builder, String flowName) {
        this.flowContext = authFlowContext;
        this.sessionBuilder = builder;
        this.flowName = flowName;
    }

    @Override
    public final Object apply(Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;
        this.flowContext.apiClient.setName("Bas Auth Init");
        return this.flowContext.apiClient.applyHeaders(generalRequest.getHeaders()).applyUrl(generalRequest.getUrl()).applyRequestMethod("POST").applyPayload(generalRequest.getBody()).asObservable().subscribeOn(Schedulers.io()).cast(Response.class).map(new ApiResponseHandler(this, generalRequest));
    }
}
