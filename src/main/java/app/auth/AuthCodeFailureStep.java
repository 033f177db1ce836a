package app.auth;

import android.content.Context;

import io.reactivex.functions.Consumer;

/**
 * A failed legacy auth code call: reported like any failed token flow (FlowErrorConsumer) under
 * the call's flow name.
 */
public final class AuthCodeFailureStep implements Consumer {
    public final FlowErrorConsumer report;

    public AuthCodeFailureStep(AuthHost authHost, Context context, String flowName) {
        this.report = new FlowErrorConsumer(authHost, context, flowName);
    }

    @Override
    public void accept(Object obj) throws Exception {
        report.accept(obj);
    }
}
