package app.auth;

import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Consumer;

/**
 * A failed V3 (first name) profile call: the failure is written into the call's "first_name"
 * report (status failed, failure reason) and its session action added; the error itself goes on.
 */
public final class ProfileErrorHandler implements Consumer {
    public final FirstNameOwner owner;

    public ProfileErrorHandler(FirstNameOwner owner) {
        this.owner = owner;
    }

    @Override
    public void accept(Object obj) {
        long endTime;
        try {
            endTime = owner.profileTaskHelper.networkTime.getSystemOrCachedTime();
        } catch (Exception noTime) {
            endTime = System.currentTimeMillis();
        }
        GenerateRemReport.handleCheckedException(owner.sessionActionBuilder, (Throwable) obj, endTime, "first_name");
        GenerateRemReport.addSessionAction(owner.profileTaskHelper.context, owner.sessionActionBuilder.build(), "first_name");
    }
}
