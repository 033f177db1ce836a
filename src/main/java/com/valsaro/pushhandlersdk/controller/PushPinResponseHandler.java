/*
 * Finishes one PIN-validation call. It records the HTTP status on the session builder, reads the
 * body and stamps apiEndTime. It then reports the API session action under the fixed route
 * "/pin/v1/validate" and returns the controller's parse of the status code and body.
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

public final class PushPinResponseHandler implements Function {
    /**
     * This is the mapper that created this handler; its controller and sessionBuilder are the
     * state this handler reads and writes.
     */
    public final PushPinRequestMapper owner;
    public final GeneralRequest request;

    public PushPinResponseHandler(PushPinRequestMapper owner, GeneralRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object apply(Object o) throws ASDKException, IOException {
        Pair[] extras = new Pair[1];
        Response response = (Response) o;
        extras[0] = new Pair("apiHttpStatus", String.valueOf(response.code()));
        this.owner.sessionBuilder.addExtraAction(extras);
        // An OkHttp body can be read only once, so the string is kept and reused for both the
        // report and the parse. Because apiEndTime is stamped after this read, the measured span
        // includes the body download.
        String responseBody = response.body().string();
        this.owner.sessionBuilder.addTimestamp("apiEndTime",
                PushAuthControllerImpl.getTimeProvider(this.owner.controller).getSystemOrCachedTime());
        // The request payload carries the user's PIN, so it is not included in the report
        SessionAction action = GenerateRemReport.buildApiResponseBody(this.owner.sessionBuilder, responseBody, "",
                PushAuthControllerImpl.getTimeProvider(this.owner.controller).getSystemOrCachedTime(), "/pin/v1/validate", "bio_push");
        GenerateRemReport.addSessionAction(PushAuthControllerImpl.getReportContext(this.owner.controller), action, "bio_push");
        // Unlike the update and validate parses, this parse also receives the numeric status code.
        return PushAuthControllerImpl.parsePinResponse(this.owner.controller, response.code(), responseBody);
    }
}
