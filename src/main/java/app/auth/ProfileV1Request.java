/*
 * Turns a GeneralRequest into a POST to its URL with its headers and body, sent through a
 * NetworkCallable named for logging. Each emitted item is cast to an OkHttp Response and handed to
 * ProfileResponseHandler along with this instance and the request. A non-Response item ends the
 * stream with a ClassCastException error.
 */
package app.auth;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.networkhandler.operations.NetworkCallable;
import com.valsaro.ras.profile.ProfileTaskHelper;

import okhttp3.Response;

import io.reactivex.schedulers.Schedulers;

public final class ProfileV1Request implements io.reactivex.functions.Function {
    @Override
    public final Object apply(Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;

        NetworkCallable nc = new NetworkCallable<>();
        nc.setName("Ras Profile V1");

        // subscribeOn moves the network call onto the IO thread pool, so subscribing from the main
        // thread does not block it.
        return nc.applyHeaders(generalRequest.getHeaders())
                .applyUrl(generalRequest.getUrl()).applyRequestMethod("POST").applyPayload(generalRequest.getBody())
                .asObservable()
                .cast(Response.class)
                .subscribeOn(Schedulers.io())
                .flatMap(new ProfileResponseHandler(this, generalRequest));
    }

    public final ProfileTaskHelper helper;
    public final SessionAction.Builder sessionBuilder;

    public ProfileV1Request(ProfileTaskHelper profileTaskHelper, SessionAction.Builder sessionBuilder) {
        this.helper = profileTaskHelper;
        this.sessionBuilder = sessionBuilder;
    }
}
