package app.auth;

import android.content.Context;

import io.reactivex.functions.Consumer;

/**
 * A failed legacy logout: reported (FlowErrorConsumer) under the "logout" flow. The DAT the call
 * was made with is kept for reference only.
 */
public final class LogoutFailureStep implements Consumer {
    public final FlowErrorConsumer report;
    public final String datToken;

    public LogoutFailureStep(AuthHost authHost, Context context, String datToken) {
        this.report = new FlowErrorConsumer(authHost, context, "logout");
        this.datToken = datToken;
    }

    @Override
    public void accept(Object obj) throws Exception {
        report.accept(obj);
    }
}
