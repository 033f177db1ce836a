/*
 * Turns the emitted GeneralRequest into a GET call through NetworkCallable, using the request's
 * URL and headers. No payload is applied, so the empty body is never sent. The resulting
 * observable is cast to OkHttp Response and mapped by PushValidateResponseHandler, which receives
 * this mapper to reach the controller and the session builder.
 */
package com.valsaro.pushhandlersdk.controller;

import io.reactivex.functions.Function;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.networkhandler.operations.NetworkCallable;

import okhttp3.Response;

public final class PushValidateRequestMapper implements Function {
    public final PushAuthControllerImpl controller;
    public final SessionAction.Builder sessionBuilder;

    public PushValidateRequestMapper(PushAuthControllerImpl controller, SessionAction.Builder sessionBuilder) {
        this.controller = controller;
        this.sessionBuilder = sessionBuilder;
    }

    @Override
    public final Object apply(Object o) {
        GeneralRequest request = (GeneralRequest) o;
        NetworkCallable callable = new NetworkCallable<>();
        callable.setName("Validate Push Request ID");
        return callable.applyUrl(request.getUrl()).applyRequestMethod("GET").applyHeaders(request.getHeaders())
                .asObservable().cast(Response.class).map(new PushValidateResponseHandler(this, request));
    }
}
