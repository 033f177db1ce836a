/*
 * Handles an error from the bas auth init step. It logs the error, then records it as a checked
 * exception on the shared session builder, stamped with the agent's system or cached time. It then
 * builds a SessionAction and adds it both to the agent's session list and to the report for this
 * flow.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Consumer;
public final class AuthInitErrorHandler implements Consumer {

    public final BasAgentImpl authManager;
    public final SessionAction.Builder sessionBuilder;
    public final String flowName;

    public AuthInitErrorHandler(BasAgentImpl authFlowContext, SessionAction.Builder builder, String flowName) {
        this.authManager = authFlowContext;
        this.sessionBuilder = builder;
        this.flowName = flowName;
    }

    @Override
    public void accept(Object obj) throws ASDKException {
        Throwable error = (Throwable) obj;
        AsdkLog.v(ErrorMessages.appendErrorMessage(error, new StringBuilder("basAuthInit error: ")));
        // Must come before build() so the built action includes this error.
        GenerateRemReport.handleCheckedException(sessionBuilder, error, authManager.networkTime.getSystemOrCachedTime(), flowName);
        SessionAction build = sessionBuilder.build();
        authManager.sessionActions.add(build);
        GenerateRemReport.addSessionAction(authManager.context, build, flowName);
    }
}
