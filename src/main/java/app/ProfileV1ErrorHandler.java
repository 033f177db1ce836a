package app;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.ras.profile.ProfileTaskHelper;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Function;
import operations.AsdkOperation;

/**
 * A failed V1 profile call: the failure goes into the "user_profile" report (status failed, the
 * error as failure reason, the session action added) and the error is passed on to the caller.
 * ProfileV3ErrorHandler does the same for its own report.
 */
public class ProfileV1ErrorHandler implements Function {
    public final ProfileTaskHelper helper;
    public final SessionAction.Builder sessionBuilder;
    private final String reportName;

    public ProfileV1ErrorHandler(ProfileTaskHelper helper, SessionAction.Builder sessionBuilder) {
        this(helper, sessionBuilder, "user_profile");
    }

    protected ProfileV1ErrorHandler(ProfileTaskHelper helper, SessionAction.Builder sessionBuilder, String reportName) {
        this.helper = helper;
        this.sessionBuilder = sessionBuilder;
        this.reportName = reportName;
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
        GenerateRemReport.handleCheckedException(sessionBuilder, error, endTime, reportName);
        GenerateRemReport.addSessionAction(helper.context, sessionBuilder.build(), reportName);
        return AsdkOperation.error(error);
    }
}
