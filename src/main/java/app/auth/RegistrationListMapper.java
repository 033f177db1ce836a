/*
 * Turns a GeneralRequest into a POST call through the agent's API client and maps the response
 * with an ApiResponseFunction.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import io.reactivex.functions.Function;

import okhttp3.Response;

public final class RegistrationListMapper implements Function {
    public final String flow;
    public final BasAgentImpl presenter;
    public final SessionAction.Builder sessionBuilder;

    public RegistrationListMapper(BasAgentImpl authFlowContext, SessionAction.Builder builder, String flow) {
        this.presenter = authFlowContext;
        this.sessionBuilder = builder;
        this.flow = flow;
    }

    @Override
    public final Object apply(Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;
        // The name is set on the shared apiClient before the call is built, so the call carries
        // the name "Bas Reg List".
        this.presenter.apiClient.setName("Bas Reg List");
        // The request's URL, headers and body are copied onto the client, and the emitted items
        // are cast to OkHttp Response before ApiResponseFunction receives this mapper and the
        // request.
        return this.presenter.apiClient.applyUrl(generalRequest.getUrl()).applyRequestMethod("POST").applyHeaders(generalRequest.getHeaders()).applyPayload(generalRequest.getBody()).asObservable().cast(Response.class).map(new ApiResponseFunction(this, generalRequest));
    }
}
