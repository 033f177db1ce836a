/*
 * Runs when a validation request is emitted. It tags the session builder with apiRoute, set to the
 * request URL, and apiProvider "push", then stamps apiStartTime from the controller's time
 * provider. It leaves the request unchanged and returns nothing.
 */
package com.valsaro.pushhandlersdk.controller;

import io.reactivex.functions.Consumer;
import kotlin.Pair;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;

public final class PushValidateStartTracker implements Consumer {
    public final PushAuthControllerImpl controller;
    public final SessionAction.Builder sessionBuilder;

    public PushValidateStartTracker(PushAuthControllerImpl controller, SessionAction.Builder sessionBuilder) {
        this.controller = controller;
        this.sessionBuilder = sessionBuilder;
    }

    @Override
    public final void accept(Object o) throws CustomException.TimeNotAvailableException {
        Pair[] extras = new Pair[2];
        GeneralRequest request = (GeneralRequest) o;
        // The route recorded here is the same URL that the response handler later reports as both
        // its request value and its route.
        extras[0] = new Pair("apiRoute", request.getUrl());
        extras[1] = new Pair("apiProvider", "push");
        this.sessionBuilder.addExtraAction(extras).addTimestamp("apiStartTime",
                PushAuthControllerImpl.getTimeProvider(controller).getSystemOrCachedTime());
    }
}
