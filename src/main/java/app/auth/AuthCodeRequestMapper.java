/*
 * Turns a GeneralRequest into a single-item observable that POSTs it through the callable held by
 * authHost. The raw OkHttp Response is mapped by AuthCodeResponseHandler, which receives this
 * mapper and the request, so it can read the flow name, user name and context stored here.
 */
package app.auth;

import android.content.Context;

import com.valsaro.commonssdk.models.GeneralRequest;

import okhttp3.Response;

import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public final class AuthCodeRequestMapper implements Function {

    public final AuthHost authHost;

    public final String flowName;
    public final String userName;
    public final Context context;


    public AuthCodeRequestMapper(AuthHost authHost, String flowName, String userName, Context context) {
        this.authHost = authHost;
        this.flowName = flowName;
        this.userName = userName;
        this.context = context;
    }

    @Override
    public Object apply(final Object obj) {
        GeneralRequest generalRequest = (GeneralRequest) obj;
        // The callable lives on authHost and is reused, so its name and terminate flag are set
        // again before every request.
        this.authHost.callable.setName("Ras Auth Code");
        this.authHost.callable.setTerminate(false);
        // Both timeouts are 60000 ms; take(1) ends the stream after the first mapped response.
        return authHost.callable.applyHeaders(generalRequest.getHeaders())
                                .applyUrl(generalRequest.getUrl())
                                .applyRequestMethod("POST")
                                .applyPayload(generalRequest.getBody())
                                .setTimeouts(60000L, 60000L)
                                .asObservable()
                                .cast(Response.class)
                                .observeOn(Schedulers.io())
                                .map(new AuthCodeResponseHandler(this, generalRequest))
                                .subscribeOn(Schedulers.io())
                                .take(1);
    }
}
