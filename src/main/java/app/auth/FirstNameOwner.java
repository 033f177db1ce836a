/*
 * Each apply call creates its own NetworkCallable, so requests share no network object. The
 * response is cast to an OkHttp Response and handled on an IO scheduler by ProfileResponseHandler
 * with the original request. It is then passed to FirstNameConsumer as a side effect.
 * ProfileErrorHandler sees errors, which still reach the subscriber.
 */
package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.networkhandler.operations.NetworkCallable;
import com.valsaro.ras.profile.ProfileTaskHelper;
import com.valsaro.remmodule.PrimaryAppParams;

import okhttp3.Response;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

/**
 * Builds the "Ras Profile V3" POST from a GeneralRequest and returns an observable of the handled
 * response. The builders are public so that ProfileResponseHandler and
 * ProfileErrorHandler can reach them through this owner.
 */
public final class FirstNameOwner implements Function {

    public final ProfileTaskHelper profileTaskHelper;
    public final PrimaryAppParams.Builder paramsBuilder;
    public final SessionAction.Builder sessionActionBuilder;
    public final String datToken;


    public FirstNameOwner(ProfileTaskHelper profileTaskHelper, PrimaryAppParams.Builder paramsBuilder, SessionAction.Builder sessionActionBuilder, String datToken) {
        this.profileTaskHelper = profileTaskHelper;
        this.paramsBuilder = paramsBuilder;
        this.sessionActionBuilder = sessionActionBuilder;
        this.datToken = datToken;
    }

    @Override
    public Object apply(final Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;
        // A new callable per call, unlike the shared one reused by AuthCodeRequestMapper, so the
        // name set here affects only this request.
        NetworkCallable networkCallable = new NetworkCallable<>();
        networkCallable.setName("Ras Profile V3");
        // No timeouts, take or subscribeOn are applied in this chain; work before observeOn runs
        // on whatever thread subscribes.
        return networkCallable.applyHeaders(generalRequest.getHeaders())
                               .applyUrl(generalRequest.getUrl())
                               .applyRequestMethod("POST")
                               .applyPayload(generalRequest.getBody())
                               .asObservable()
                               .cast(Response.class)
                               .observeOn(Schedulers.io())
                               .map(new ProfileResponseHandler(this, generalRequest))
                               .doOnNext(new FirstNameConsumer(this))
                               .doOnError(new ProfileErrorHandler(this));
    }
}
