/*
 * Acts as the source for the push status update. On subscribe it reads "requestId" from the push
 * payload into controller state and checks that the status, transaction ID and request ID are
 * present. It then reports a "push_update" session action with its start time, emits one
 * GeneralRequest to the controller's update URL and completes. The payload is the update body
 * built from the transaction ID, request ID, status and extraValue; the headers are built from
 * that body plus headerToken.
 */
package com.valsaro.pushhandlersdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import kotlin.Pair;
import android.text.TextUtils;

import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.remmodule.GenerateRemReport;

public final class PushUpdateRequestEmitter implements AsdkOperation.Source {
    public final PushAuthControllerImpl controller;
    public final String pushPayload;
    public final String status;
    public final String transactionId;
    public final String extraValue;
    public final String headerToken;

    public PushUpdateRequestEmitter(PushAuthControllerImpl controller, String pushPayload, String status,
                                    String transactionId, String extraValue, String headerToken) {
        this.controller = controller;
        this.pushPayload = pushPayload;
        this.status = status;
        this.transactionId = transactionId;
        this.extraValue = extraValue;
        this.headerToken = headerToken;
    }

    @Override
    public final void subscribe(BioRequestCallback emitter) throws ASDKException {
        // The request ID is stored on the controller before the check because both the check and
        // the body builds read it back through getRequestId rather than from a local variable.
        PushAuthControllerImpl.setRequestId(controller, controller.getRequestIdValue(pushPayload, "requestId"));
        // When the handler raises INVALID_ARGUMENTS, the request is not emitted. An empty status,
        // transaction ID or request ID, any one alone, reaches the handler.
        if (status == null || TextUtils.isEmpty(status) || transactionId == null
                || TextUtils.isEmpty(transactionId) || PushAuthControllerImpl.getRequestId(this.controller) == null
                || TextUtils.isEmpty(PushAuthControllerImpl.getRequestId(this.controller))) {
            ExceptionHandler.getInstance()
                    .handleCustomException(ExceptionCode.INVALID_ARGUMENTS, "trans_id and status  is required");
        }
        // The action is reported only after the argument check, so a call that fails the check
        // records no push_update action here.
        SessionAction action = new SessionAction.Builder().addExtraAction(new Pair("actionName", "push_update"))
                .addTimestamp("actionStartTime",
                        PushAuthControllerImpl.getTimeProvider(this.controller).getSystemOrCachedTime()).build();
        GenerateRemReport.addSessionAction(PushAuthControllerImpl.getReportContext(this.controller), action, "bio_push");
        // buildUpdateBody runs twice with the same arguments: once feeding buildHeaders and once
        // as the payload.
        emitter.onNext(new GeneralRequest(PushAuthControllerImpl.getUpdateUrl(this.controller),
                PushAuthControllerImpl.buildHeaders(this.controller,
                        PushAuthControllerImpl.buildUpdateBody(this.controller, transactionId,
                                PushAuthControllerImpl.getRequestId(this.controller), this.status, extraValue),
                        headerToken),
                PushAuthControllerImpl.buildUpdateBody(this.controller, transactionId,
                        PushAuthControllerImpl.getRequestId(this.controller), this.status, extraValue)));
        emitter.onComplete();
    }
}
