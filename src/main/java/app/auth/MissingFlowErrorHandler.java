/*
 * Error consumer for the missing-flow step, with every step tagged "missing_flow". It adds the
 * throwable to the builder using the agent's network time and builds the session action. It stores
 * that action in the agent's list and reports it. Finally it generates a report for the given
 * name.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Consumer;

public final class MissingFlowErrorHandler implements Consumer {
    public final String name;
    public final BasAgentImpl flow;
    public final SessionAction.Builder builder;

    public MissingFlowErrorHandler(BasAgentImpl flow, SessionAction.Builder builder, String name) {
        this.flow = flow;
        this.builder = builder;
        this.name = name;
    }

    @Override
    public final void accept(Object o) throws ASDKException {
        Throwable e = (Throwable) o;
        GenerateRemReport.handleCheckedException(this.builder, e, this.flow.networkTime.getSystemOrCachedTime(), "missing_flow");
        SessionAction action = this.builder.build();
        this.flow.sessionActions.add(action);
        GenerateRemReport.addSessionAction(this.flow.context, action, "missing_flow");
        // Runs only after the action is in both the agent's list and the session action report.
        GenerateRemReport.generateRemReport(this.flow.context, name , "missing_flow");

    }
}
