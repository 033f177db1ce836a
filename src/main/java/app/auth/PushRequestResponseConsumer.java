/*
 * Handles a push request response in the PIN view model. It logs the response and clears the
 * loading flag. If the response says it has expired, it also posts TRUE to failure.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pushhandlersdk.model.PushRequestResponse;

import io.reactivex.functions.Consumer;

public final class PushRequestResponseConsumer implements Consumer {
    public final PinViewModel flow;

    public PushRequestResponseConsumer(PinViewModel pinViewModel) {
        this.flow = pinViewModel;
    }

    @Override
    public final void accept(Object obj) {
        PushRequestResponse pushRequestResponse = (PushRequestResponse) obj;
        AsdkLog.d("Request Response : " + pushRequestResponse);
        // Loading is cleared for both expired and current responses; a non-expired response posts
        // nothing.
        this.flow.loading.set(false);
        if (pushRequestResponse.getIsExpired()) {
            this.flow.failure.postValue(Boolean.TRUE);
        }
    }
}
