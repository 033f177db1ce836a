/*
 * Error consumer that records a failed call for the named flow when a context is present. It marks
 * the named primary app parameters failed and refreshes the host's network time. Unless an API
 * error code is already there, it adds the error to the host's builder. It then reports the built
 * action and clears pending errors.
 */
package app.auth;

import android.content.Context;

import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Consumer;

public final class FlowErrorConsumer implements Consumer {
    public final String name;
    public final AuthHost flow;
    public final Context context;

    public FlowErrorConsumer(AuthHost authHost, Context context, String name) {
        this.flow = authHost;
        this.context = context;
        this.name = name ;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        Throwable error = (Throwable) obj;
        // With a null context the error is ignored entirely, and pendingErrors is not cleared
        // either.
        if (this.context != null) {
            GenerateRemReport.getPrimaryAppParams(name).setStatus("failed");

            this.flow.networkTime = NetworkTime.getInstance();
            // When the builder already has apiErrorCode, that entry is kept and the throwable is
            // not added.
            if (!this.flow.sessionBuilder.isAvailable("apiErrorCode")) {
                GenerateRemReport.handleCheckedException(this.flow.sessionBuilder, error, this.flow.networkTime.getSystemOrCachedTime(), name);
            }
            GenerateRemReport.addSessionAction(this.context, this.flow.sessionBuilder.build(), name);
            this.flow.pendingErrors.clear();
        }
    }
}
