/*
 * Serves the deprecated auth API as a lazily created singleton. Each request method first checks
 * the runtime refactored-code switch. If it is on, the call goes to AgentObservableInterface. If
 * it is off, the method builds an AsdkOperation chain of a request step, a flatMap mapping step,
 * an error step and a final consumer or error handler, all sharing the one tokenManager. The read
 * methods go through tokenManager or RasPrefs directly.
 */
package com.valsaro.ras;

import app.auth.AccessTokenRequestStep;
import app.auth.AccessTokenSuccessStep;
import app.auth.AuthCodeErrorHandler;
import app.auth.AuthCodeFailureStep;
import app.auth.AuthCodeRequestMapper;
import app.auth.AuthCodeRequestStep;
import app.auth.FlowErrorConsumer;
import app.auth.LogoutFailureStep;
import app.auth.LogoutRequestMapper;
import app.auth.LogoutSubscriber;
import app.auth.SprintUserCheckConsumer;
import app.auth.SprintUserConsumer;
import app.auth.TokenRequestManager;

import android.content.Context;

import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.ras.sdk.AgentObservableInterface;
import com.valsaro.ras.sdk.RasAgentBase;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.valsaro.remmodule.GenerateRemReport;
import com.valsaro.remmodule.PrimaryAppParams;
import com.valsaro.remreporting.FlowTypes;
import com.valsaro.tmoidentity.R;

import java.util.Map;

import operations.AsdkOperation;

/**
 * <p>
 * This class exposes RAS core APIs to host application.
 */
@Deprecated
public class RasAgentImpl extends RasAgentBase implements RasAgent {

    /**
     * Filled by getInstance on first use. It is public and static, so any code can see or replace
     * it.
     */
    public static RasAgentImpl instance;
    /**
     * Shared by every legacy chain step and by the token reads, so cancellation and stored prefs
     * apply across all calls on this agent.
     */
    public final TokenRequestManager tokenManager = new TokenRequestManager();
    /**
     * Stays null until setSprintUserCallBackData is called; the getter returns whatever was set
     * last.
     */
    public SprintUserCallBackData callBackData;

    public RasAgentImpl() {
        super();
    }

    /**
     * The method is synchronized, so concurrent first calls create a single instance. The
     * constructor is also public, so other instances can still be made directly.
     */
    @Deprecated
    public static synchronized RasAgentImpl getInstance() {
        return instance == null ? instance = new RasAgentImpl() : instance;
    }

    @Deprecated
    public static void sessionHasBeenInvalidated() {
        RasPrefs.sessionHasBeenInvalidated();
    }

    /**
     * Touches only tokenManager's two pending calls and does not check the refactored-code switch.
     */
    @Override
    @Deprecated
    public void cancelPendingAccessAuthCall() {
        tokenManager.accessTokenCall.setTerminate(true);
        tokenManager.authCodeCall.setTerminate(true);
    }

    @Override
    public AsdkOperation getAccessToken(Context context, Map<String, String> theCustomHeaders,
                                        String userName, String password, String datToken, FlowTypes flowTypes) {
        // When the refactored-code switch is on, the whole request goes to
        // AgentObservableInterface and none of the legacy steps below run. The datToken and context
        // parameters are not passed on.
        if (RunTimeVariables.getInstance().getUseRasRefactoredCode().get()) {
            return AgentObservableInterface.INSTANCE.getAccessToken(theCustomHeaders, userName, password, flowTypes);
        }
        // The flow label is chosen in this order: explicit flowTypes, then the current report
        // flow, then "access_token". For example, with flowTypes null and a report flow of
        // "login", flowType becomes "login".
        PrimaryAppParams primaryAppParams = GenerateRemReport.getCurrentRemFlowPrimaryAppParams();
        String flowType;
        if (flowTypes != null) {
            flowType = flowTypes.getFlowType();
        } else if (primaryAppParams != null && primaryAppParams.getFlow() != null) {
            flowType = primaryAppParams.getFlow();
        } else {
            flowType = "access_token";
        }
        // The request step issues the call and flatMap maps its result. The error step and the
        // success step receive the same flowType and credentials. Each emitted value is then
        // passed to the check consumer, which is given this agent.
        return AsdkOperation.create(new AccessTokenRequestStep(tokenManager, context, theCustomHeaders, datToken, userName, password))
                .flatMap(new AccessTokenSuccessStep(tokenManager, flowType, userName, datToken, context))
                .doOnError(new FlowErrorConsumer(tokenManager, context, flowType))
                .doOnNext(new SprintUserCheckConsumer(this));
    }

    @Override
    @Deprecated
    public AsdkOperation getAuthCode(Context context, Map<String, String> theCustomHeaders,
                                     String userName, String password, String datToken) {
        // The refactored path receives only headers and credentials; context and datToken are not
        // passed on.
        if (RunTimeVariables.getInstance().getUseRasRefactoredCode().get()) {
            return AgentObservableInterface.INSTANCE.getAuthCode(theCustomHeaders, userName, password);
        }
        PrimaryAppParams primaryAppParams = GenerateRemReport.getCurrentRemFlowPrimaryAppParams();
        // There is no flowTypes parameter here, so the report flow is used when present and
        // "auth_code" otherwise.
        String flowType = primaryAppParams != null && primaryAppParams.getFlow() != null
                ? primaryAppParams.getFlow() : "auth_code";
        // The failure step is attached before AuthCodeErrorHandler. The handler, given this agent,
        // supplies what follows an error through onErrorResumeNext.
        return AsdkOperation.create(new AuthCodeRequestStep(tokenManager, context, theCustomHeaders, datToken, userName, password))
                .flatMap(new AuthCodeRequestMapper(tokenManager, flowType, userName, context))
                .doOnError(new AuthCodeFailureStep(tokenManager, context, flowType))
                .onErrorResumeNext(new AuthCodeErrorHandler(this));
    }


    // Requests an access token without a user name or password.
    public AsdkOperation getAccessToken(Context context, Map<String, String> theCustomHeaders,
                                        String sessionId, String datToken, FlowTypes flowTypes) {
        // The sessionId argument is accepted but not forwarded. Both the refactored path and the legacy
        // path send null for the user name and password.
        if (RunTimeVariables.getInstance().getUseRasRefactoredCode().get()) {
            return AgentObservableInterface.INSTANCE.getAccessToken(theCustomHeaders, null, null, flowTypes);
        }
        PrimaryAppParams primaryAppParams = GenerateRemReport.getCurrentRemFlowPrimaryAppParams();
        String flowType;
        if (flowTypes != null) {
            flowType = flowTypes.getFlowType();
        } else if (primaryAppParams != null && primaryAppParams.getFlow() != null) {
            flowType = primaryAppParams.getFlow();
        } else {
            flowType = "access_token";
        }
        // Same chain as the credentialed overload except that the user name is null and the final
        // consumer is SprintUserConsumer rather than SprintUserCheckConsumer.
        return AsdkOperation.create(new AccessTokenRequestStep(tokenManager, context, theCustomHeaders, datToken, null, null))
                .flatMap(new AccessTokenSuccessStep(tokenManager, flowType, null, datToken, context))
                .doOnError(new FlowErrorConsumer(tokenManager, context, flowType))
                .doOnNext(new SprintUserConsumer(this));
    }

    @Override
    @Deprecated
    public AccessToken getCurrentAccessToken(Context context) throws ASDKException {
        return tokenManager.getAccessToken(context, true);
    }

    @Override
    @Deprecated
    public AuthCode getCurrentAuthCode(Context context) throws ASDKException {
        return tokenManager.getCurrentAuthCode(context);
    }

    @Override
    @Deprecated
    public String getCurrentSessionId(Context context) throws ASDKException {
        // When the session is invalid, the exception handler gets NO_SESSION. If that call returns
        // normally, the method returns null.
        boolean sessionValid = Utility.isSessionValid(context);
        String sessionId = null;
        if (sessionValid) {
            // Stores the current RasPrefs instance into tokenManager.prefs before reading, so the
            // token manager then shares that prefs object.
            sessionId = (tokenManager.prefs = RasPrefs.getInstance()).readString("com.valsaro.rassdk_session_id", null);
        } else {
            ExceptionHandler.getInstance()
                    .handleCustomException(ExceptionCode.NO_SESSION, context.getString(R.string.no_session_initialized));
        }
        return sessionId;
    }

    @Override
    @Deprecated
    public AccessToken getAccessToken(Context context) throws ASDKException {
        return tokenManager.getAccessToken(context, false);
    }

    @Override
    @Deprecated
    public String getCurrentUUID(Context context) throws ASDKException {
        // No session check here; the method returns null when no UUID has been stored.
        return (tokenManager.prefs = RasPrefs.getInstance()).readString("com.valsaro.uuid", null);
    }

    @Override
    @Deprecated
    public SprintUserCallBackData getSprintUserCallBackData() {
        return this.callBackData;
    }

    @Override
    @Deprecated
    public AsdkOperation logout(Context context, Map<String, String> theCustomHeaders, String datToken) {
        if (RunTimeVariables.getInstance().getUseRasRefactoredCode().get()) {
            return AgentObservableInterface.INSTANCE.logout(theCustomHeaders);
        }
        // Logout runs as request, mapping, then failure step, all receiving the same datToken and
        // the shared tokenManager.
        return AsdkOperation.create(new LogoutSubscriber(tokenManager, context, datToken, theCustomHeaders))
                .flatMap(new LogoutRequestMapper(tokenManager, context, datToken))
                .doOnError(new LogoutFailureStep(tokenManager, context, datToken));
    }

    public void setSprintUserCallBackData(SprintUserCallBackData callBackData) {
        this.callBackData = callBackData;
    }
}
