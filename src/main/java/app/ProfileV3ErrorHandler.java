package app;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.ras.profile.ProfileTaskHelper;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Function;
import operations.AsdkOperation;

/**
 * A failed V3 (first name) profile call: the failure goes into the "first_name" report (status failed, the
 * error as failure reason, the session action added) and the error is passed on to the caller.
 */
public final class ProfileV3ErrorHandler implements Function {
    public final ProfileTaskHelper helper;
    public final SessionAction.Builder sessionBuilder;

    /** The msisdn the call was made for (kept with the handler, as given by the helper). */
    public final String msisdn;

    public ProfileV3ErrorHandler(ProfileTaskHelper helper, SessionAction.Builder sessionBuilder, String msisdn) {
        this.helper = helper;
        this.sessionBuilder = sessionBuilder;
        this.msisdn = msisdn;
    }

    @Override
    public Object apply(Object obj) {
        Throwable error = (Throwable) obj;
        long endTime;
        try {
            endTime = helper.networkTime.getSystemOrCachedTime();
        } catch (Exception noTime) {
            // No network or cached time: the report takes the device clock.
            endTime = System.currentTimeMillis();
        }
        GenerateRemReport.handleCheckedException(sessionBuilder, error, endTime, "first_name");
        GenerateRemReport.addSessionAction(helper.context, sessionBuilder.build(), "first_name");
        return AsdkOperation.error(error);
    }
}
