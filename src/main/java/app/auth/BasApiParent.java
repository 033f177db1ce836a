package app.auth;

import com.valsaro.bassdk.BasAgentImpl;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Response;

/**
 * Turns a prepared deregistration request into the "Bas Reg Delete" POST call; the response is
 * reported and its body passed on by BasApiResponseMapper. {@code dat} is the transaction id the
 * REM report is filed under.
 */
public final class BasApiParent implements Function {
    public final BasAgentImpl agent;
    public final SessionAction.Builder sessionBuilder;
    public final String dat;

    public BasApiParent(BasAgentImpl agent, SessionAction.Builder sessionBuilder, String dat) {
        this.agent = agent;
        this.sessionBuilder = sessionBuilder;
        this.dat = dat;
    }

    @Override
    public final Object apply(Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;
        agent.apiClient.setName("Bas Reg Delete");
        return agent.apiClient.applyHeaders(generalRequest.getHeaders()).applyUrl(generalRequest.getUrl())
                .applyRequestMethod("POST").applyPayload(generalRequest.getBody()).asObservable()
                .subscribeOn(Schedulers.io()).cast(Response.class).map(new BasApiResponseMapper(this, generalRequest));
    }
}
