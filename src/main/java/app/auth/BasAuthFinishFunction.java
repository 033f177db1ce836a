/*
 * Turns a prepared GeneralRequest into the BAS auth finish POST call and returns an Observable of
 * its handled result. The session's apiClient is set up in place with name, headers, URL, method
 * and body, then run on the io scheduler. Each Response is passed to ApiResponseHandler2 together
 * with this function and the request.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Response;
import io.reactivex.functions.Function;

/**
 * Bas auth finish function
 */
public final class BasAuthFinishFunction implements Function {
    public final BasAgentImpl session;
    public final boolean isRetry;
    public final boolean isBioRegistered;
    public final SessionAction.Builder actionBuilder;

    public BasAuthFinishFunction(BasAgentImpl session, SessionAction.Builder builder, boolean retry, boolean userIsBioRegistered) {
        this.session = session;
        this.isRetry = retry;
        this.isBioRegistered = userIsBioRegistered;
        this.actionBuilder = builder;
    }

    @Override
    public final Object apply(Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;
        session.apiClient.setName("Bas Auth Finish");
        return session.
                apiClient.applyHeaders(generalRequest.getHeaders()).
                applyUrl(generalRequest.getUrl()).
                applyRequestMethod("POST").applyPayload(generalRequest.getBody()).asObservable().subscribeOn(Schedulers.io())
                .cast(Response.class)
                .map(new ApiResponseHandler2(this, generalRequest));
    }
}
