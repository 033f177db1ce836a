/*
 * Acts as the source for the push validation call. On subscribe it stores the payload's
 * "requestId" in controller state. It builds a GeneralRequest for the validation URL, with headers
 * made from that URL and headerToken and an empty body. It then reports a "push_validate" session
 * action with its start time, emits that one request and completes.
 */
package com.valsaro.pushhandlersdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import kotlin.Pair;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

public final class PushValidateRequestEmitter implements AsdkOperation.Source {
    public final PushAuthControllerImpl controller;
    public final String pushPayload;
    public final String headerToken;

    public PushValidateRequestEmitter(PushAuthControllerImpl controller, String pushPayload, String headerToken) {
        this.controller = controller;
        this.pushPayload = pushPayload;
        this.headerToken = headerToken;
    }

    @Override
    public final void subscribe(BioRequestCallback emitter) throws ASDKException {
        // The request ID is stored before anything else so later controller calls can read it
        // back; this source runs no argument check.
        PushAuthControllerImpl.setRequestId(controller, controller.getRequestIdValue(pushPayload, "requestId"));
        // The request is built before the session action is reported, so an exception while
        // building the headers leaves no push_validate action.
        GeneralRequest request = new GeneralRequest(PushAuthControllerImpl.getValidationUrl(this.controller),
                PushAuthControllerImpl.buildValidationHeaders(this.controller,
                        PushAuthControllerImpl.getValidationUrl(this.controller), headerToken), "");
        SessionAction action = new SessionAction.Builder().addExtraAction(new Pair("actionName", "push_validate"))
                .addTimestamp("actionStartTime",
                        PushAuthControllerImpl.getTimeProvider(this.controller).getSystemOrCachedTime()).build();
        GenerateRemReport.addSessionAction(PushAuthControllerImpl.getReportContext(this.controller), action, "bio_push");
        emitter.onNext(request);
        emitter.onComplete();
    }
}
