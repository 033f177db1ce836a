/*
 * Reports a failed PIN-validation chain. It casts the incoming item to a Throwable and passes it,
 * with the current time, to the report module's checked-exception handling on the session builder.
 * It then builds that builder into one session action and adds it to the controller's report
 * context under "bio_push".
 */
package com.valsaro.pushhandlersdk.controller;

import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

public final class PushPinErrorHandler implements Consumer {
    public final PushAuthControllerImpl controller;
    public final SessionAction.Builder sessionBuilder;

    public PushPinErrorHandler(PushAuthControllerImpl controller, SessionAction.Builder sessionBuilder) {
        this.controller = controller;
        this.sessionBuilder = sessionBuilder;
    }

    @Override
    public final void accept(Object o) throws ASDKException {
        Throwable error = (Throwable) o;
        // This runs before build() so that anything this call records on the builder is part of
        // the action reported on the next line.
        GenerateRemReport.handleCheckedException(sessionBuilder, error,
                PushAuthControllerImpl.getTimeProvider(controller).getSystemOrCachedTime(), "bio_push");
        GenerateRemReport.addSessionAction(PushAuthControllerImpl.getReportContext(controller), sessionBuilder.build(), "bio_push");
    }
}
