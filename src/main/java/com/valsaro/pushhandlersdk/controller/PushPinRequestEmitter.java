/*
 * Acts as the source for the PIN-validation chain. On subscribe it reports a "pin_validate"
 * session action stamped with the start time. It then emits one GeneralRequest for the
 * controller's PIN-validation URL and completes. Both the headers and the payload come from the
 * controller's PIN body, built from the pin, transaction ID and device info; headerToken is added
 * to the headers.
 */
package com.valsaro.pushhandlersdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import kotlin.Pair;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

public final class PushPinRequestEmitter implements AsdkOperation.Source {
    public final PushAuthControllerImpl controller;
    public final String pin;
    public final String transactionId;
    public final String deviceInfo;
    public final String headerToken;

    public PushPinRequestEmitter(PushAuthControllerImpl controller, String pin, String transactionId,
                                 String deviceInfo, String headerToken) {
        this.controller = controller;
        this.pin = pin;
        this.transactionId = transactionId;
        this.deviceInfo = deviceInfo;
        this.headerToken = headerToken;
    }

    @Override
    public final void subscribe(BioRequestCallback emitter) throws ASDKException {
        // The action is built and reported before the request is built, so the action start is
        // logged even if building the headers or body later throws.
        SessionAction action = new SessionAction.Builder().addExtraAction(new Pair("actionName", "pin_validate"))
                .addTimestamp("actionStartTime",
                        PushAuthControllerImpl.getTimeProvider(this.controller).getSystemOrCachedTime()).build();
        GenerateRemReport.addSessionAction(PushAuthControllerImpl.getReportContext(this.controller), action, "bio_push");
        // buildPinBody runs twice with the same arguments: once as input to buildHeaders and once
        // as the request payload.
        emitter.onNext(new GeneralRequest(PushAuthControllerImpl.getPinValidationUrl(this.controller),
                PushAuthControllerImpl.buildHeaders(this.controller,
                        PushAuthControllerImpl.buildPinBody(this.controller, pin, transactionId, deviceInfo), headerToken),
                PushAuthControllerImpl.buildPinBody(this.controller, pin, transactionId, deviceInfo)));
        // Completing right after the single onNext ends the source, so downstream sees exactly one
        // request per subscription.
        emitter.onComplete();
    }
}
