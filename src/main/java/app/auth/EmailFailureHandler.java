/*
 * Handles an email send failure. It marks the email agent's report params as failed and stamps the
 * shared session builder with an end time. It then records the exception under "nse_email", adds
 * the built action, and generates the report for the given flow name.
 */
package app.auth;

import android.content.Context;

import com.valsaro.bassdk.email.EmailAgentImpl;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;
import io.reactivex.functions.Consumer;

public final class EmailFailureHandler implements Consumer {
    public final EmailAgentImpl emailAgent;
    public final Context context;
    public final String flowName;
    public final SessionAction.Builder sessionBuilder;

    public EmailFailureHandler(EmailAgentImpl emailAgentImpl, SessionAction.Builder builder, Context context, String flowName) {
        this.emailAgent = emailAgentImpl;
        this.sessionBuilder = builder;
        this.context = context;
        this.flowName = flowName;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        Throwable error = (Throwable) obj;
        this.emailAgent.reportParams.setStatus("failed");
        // The end time is added before build() below, so the built action carries it; the
        // exception step reads the clock a second time.
        this.sessionBuilder.addTimestamp("apiEndTime", NetworkTime.getInstance().getSystemOrCachedTime());
        GenerateRemReport.handleCheckedException(this.sessionBuilder, error, NetworkTime.getInstance().getSystemOrCachedTime(), "nse_email");
        GenerateRemReport.addSessionAction(this.context, this.sessionBuilder.build(), "nse_email");
        // This overload takes the agent's reportParams and flowName, not a dat, so the status set
        // above is part of the report.
        GenerateRemReport.generateRemReport(this.context, this.emailAgent.reportParams, this.flowName, "nse_email");
    }
}
