/*
 * Finishes one push-update call. It tags the status code, reads the body and stamps apiEndTime. It
 * then reports the API session action, including the request payload, under the route
 * "push/v1/update", and returns the controller's parse of the body alone.
 */
package com.valsaro.pushhandlersdk.controller;

import io.reactivex.functions.Function;
import kotlin.Pair;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

import java.io.IOException;

import okhttp3.Response;

public final class PushUpdateResponseHandler implements Function {
    public final PushUpdateRequestMapper owner;
    public final GeneralRequest request;

    public PushUpdateResponseHandler(PushUpdateRequestMapper owner, GeneralRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object apply(Object o) throws ASDKException, IOException {
        Pair[] extras = new Pair[1];
        Response response = (Response) o;
        extras[0] = new Pair("apiHttpStatus", String.valueOf(response.code()));
        owner.sessionBuilder.addExtraAction(extras);
        // The body stream is consumed once here; the saved string serves both the report and the
        // parse. Because apiEndTime follows the read, it covers the download.
        String responseBody = response.body().string();
        owner.sessionBuilder.addTimestamp("apiEndTime",
                PushAuthControllerImpl.getTimeProvider(owner.controller).getSystemOrCachedTime());
        // Report the API call together with the request payload
        SessionAction action = GenerateRemReport.buildApiResponseBody(owner.sessionBuilder, responseBody, request.getBody(),
                PushAuthControllerImpl.getTimeProvider(owner.controller).getSystemOrCachedTime(), "push/v1/update", "bio_push");
        GenerateRemReport.addSessionAction(PushAuthControllerImpl.getReportContext(owner.controller), action, "bio_push");
        // Only the body is parsed; the status code is recorded on the builder but not passed on.
        return PushAuthControllerImpl.parseUpdateResponse(owner.controller, responseBody);
    }
}
