/*
 * Handles an error in the flow. It records the exception and its time on the shared session
 * builder, builds the session action, and keeps it on the flow context. It then adds the action to
 * the report store under "missing_flow" and generates the report for flowName.
 * handleCheckedException runs before build, so the error entry is part of the stored action.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import io.reactivex.functions.Consumer;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

public final class RemReportErrorConsumer implements Consumer {
    public final BasAgentImpl flowContext;
    public final SessionAction.Builder sessionBuilder;
    public final String flowName;

    public RemReportErrorConsumer(BasAgentImpl authFlowContext, SessionAction.Builder builder, String flowName) {
        this.flowContext = authFlowContext;
        this.sessionBuilder = builder;
        this.flowName = flowName;
    }

    @Override
    public final void accept(Object obj) throws ASDKException {
        GenerateRemReport.handleCheckedException(this.sessionBuilder, (Throwable) obj, this.flowContext.networkTime.getSystemOrCachedTime());
        SessionAction build = this.sessionBuilder.build();
        this.flowContext.sessionActions.add(build);
        GenerateRemReport.addSessionAction(this.flowContext.context, build, "missing_flow");
        GenerateRemReport.generateRemReport(this.flowContext.context, this.flowName, "missing_flow");
    }
}
