/*
 * Turns the emitted GeneralRequest into a network call: a POST to its URL with its headers and
 * body, run through NetworkCallable. Each item of the resulting observable is cast to an OkHttp
 * Response and mapped by PushPinResponseHandler. The method returns that observable rather than a
 * result. It passes itself to the handler so the handler can reach the controller and the session
 * builder.
 */
package com.valsaro.pushhandlersdk.controller;

import io.reactivex.functions.Function;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.networkhandler.operations.NetworkCallable;

import okhttp3.Response;

public final class PushPinRequestMapper implements Function {
    public final PushAuthControllerImpl controller;
    public final SessionAction.Builder sessionBuilder;

    public PushPinRequestMapper(PushAuthControllerImpl controller, SessionAction.Builder sessionBuilder) {
        this.controller = controller;
        this.sessionBuilder = sessionBuilder;
    }

    @Override
    public final Object apply(Object o) {
        GeneralRequest request = (GeneralRequest) o;
        NetworkCallable callable = new NetworkCallable<>();
        callable.setName("Validate Push PIN");
        return callable.applyUrl(request.getUrl()).applyRequestMethod("POST").applyHeaders(request.getHeaders())
                .applyPayload(request.getBody()).asObservable().cast(Response.class)
                .map(new PushPinResponseHandler(this, request));
    }
}
