/*
 * Maps a GeneralRequest to a logout call made through the host's API call context. The request's
 * headers, URL and body are applied with POST. The response is mapped by a LogoutConsumer on the
 * io scheduler, and the stream is wrapped by AsdkOperation.
 */
package app.auth;

import android.content.Context;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.ras.model.LogoutResponse;

import java.util.ArrayList;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Response;
import operations.AsdkOperation;
import io.reactivex.functions.Function;

public final class LogoutRequestMapper implements Function {
    public final String name;
    public final AuthHost requestFlow;
    public final Context context;

    public LogoutRequestMapper(AuthHost authHost, Context context, String name) {
        this.requestFlow = authHost;
        this.context = context;
        this.name = name ;
    }

    @Override
    public final Object apply(Object o) {
        GeneralRequest request = (GeneralRequest) o;
        this.requestFlow.apiCallContext.setName("Ras Logout");
        // retry(2) allows at most three attempts. If all of them fail, the error is replaced by a
        // LogoutResponse of TRUE with an empty list, so the stream does not end in an error.
        return AsdkOperation.wrap(this.requestFlow.apiCallContext.applyHeaders(request.getHeaders()).applyUrl(request.getUrl()).applyRequestMethod("POST").applyPayload(request.getBody()).asObservable().cast(Response.class).subscribeOn(Schedulers.io()).map(new LogoutConsumer(this, request)).observeOn(Schedulers.io()).toObservable().retry(2L).onErrorReturnItem(new LogoutResponse(Boolean.TRUE, new ArrayList<>())));
    }
}
