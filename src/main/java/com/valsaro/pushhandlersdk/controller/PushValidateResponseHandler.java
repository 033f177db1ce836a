/*
 * Finishes one push-validation call. It records the HTTP status, reads the body, stamps apiEndTime
 * and reports the API session action. It then returns the controller's parse of the body.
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

public final class PushValidateResponseHandler implements Function {
    public final PushValidateRequestMapper owner;
    public final GeneralRequest request;

    public PushValidateResponseHandler(PushValidateRequestMapper owner, GeneralRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object apply(Object o) throws ASDKException, IOException {
        Pair[] extras = new Pair[1];
        Response response = (Response) o;
        extras[0] = new Pair("apiHttpStatus", String.valueOf(response.code()));
        this.owner.sessionBuilder.addExtraAction(extras);
        // The body can be read only once, so the string is kept for both the report and the parse.
        // Because apiEndTime is stamped after the read, the span includes the download.
        String responseBody = response.body().string();
        this.owner.sessionBuilder.addTimestamp("apiEndTime",
                PushAuthControllerImpl.getTimeProvider(this.owner.controller).getSystemOrCachedTime());
        // The GET request has no payload, so the URL is reported in its place
        SessionAction action = GenerateRemReport.buildApiResponseBody(this.owner.sessionBuilder, responseBody, this.request.getUrl(),
                PushAuthControllerImpl.getTimeProvider(this.owner.controller).getSystemOrCachedTime(), this.request.getUrl(), "bio_push");
        GenerateRemReport.addSessionAction(PushAuthControllerImpl.getReportContext(this.owner.controller), action, "bio_push");
        // As in the update handler, only the body is parsed; the status code appears only in the
        // report.
        return PushAuthControllerImpl.parseValidationResponse(this.owner.controller, responseBody);
    }
}
