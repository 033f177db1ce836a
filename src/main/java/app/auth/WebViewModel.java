package app.auth;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.commonssdk.ntp.NetworkTime;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.commonssdk.utils.Response;
import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.forgotpassword.ForgotPasswordAgentImpl;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;
import com.valsaro.ras.web.ASDKWebViewClient;
import com.valsaro.ras.web.ASDKWebViewModel;
import com.valsaro.ras.web.ResponseListener;
import com.valsaro.remmodule.GenerateRemReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.Pair;

/**
 * View model of the SDK's web pages (forgot password, server actions): builds the page URL from
 * the environment ("API_WEBVIEW_FORGOT_PASSWORD", "API_WEBVIEW_ACTIONS", "API_WEBVIEW_BIO_ACTIONS")
 * and the OAuth parameters, turns the page's redirect result into an auth code or access token for
 * the agent waiting for it, and reports errors to it: the forgot-password agent, or for the actions
 * page the agent its client reports to ({@link #errorCallback}). {@link #loadingState} (the same
 * data as {@link #progressVisible}) shows the spinner; false ends the page.
 */
public class WebViewModel extends ASDKWebViewModel {
    public static final String CONFIG_KEY = "API_WEBVIEW_FORGOT_PASSWORD";
    public static final String ACTIONS_CONFIG_KEY = "API_WEBVIEW_ACTIONS";
    public static final String BIO_ACTIONS_CONFIG_KEY = "API_WEBVIEW_BIO_ACTIONS";

    public final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    public final MutableLiveData<Boolean> progressVisible = loadingState;
    public final ArrayList<SessionAction> sessionActions = new ArrayList<>();
    public HashMap oAuthParams;
    public String userId;
    /** Set for a page whose client reports to an agent itself (the actions page). */
    public WebResponseErrorListener errorCallback;
    public final Context appContext;
    /** The request data recorded with the page's API action in the REM report. */
    public final Map responseData;
    public final String remFlowName;
    public final NetworkTime timeProvider;
    public SessionAction.Builder sessionActionBuilder = new SessionAction.Builder();

    public WebViewModel(Application application, ASDKWebViewClient client) {
        this(application, client, null);
    }

    public WebViewModel(Application application, ASDKWebViewClient client, HashMap oAuthParams) {
        super(application, client);
        this.appContext = application;
        this.oAuthParams = oAuthParams;
        this.responseData = oAuthParams == null ? new HashMap() : oAuthParams;
        this.remFlowName = getRemFlowName(oAuthParams);
        this.timeProvider = NetworkTime.getInstance();
        if (client instanceof IamWebViewClient) {
            ((IamWebViewClient) client).model = this;
        }
        if (client instanceof WebResponseErrorListener) {
            errorCallback = (WebResponseErrorListener) client;
        }
    }

    /** The forgot-password agent waiting for the result (it hands it to every queued listener). */
    private static RasResponseListener listener() {
        return (RasResponseListener) ForgotPasswordAgentImpl.getInstance();
    }

    private ResponseListener resultListener() {
        return errorCallback != null ? errorCallback : listener();
    }

    /** The actions page URL: the OAuth parameters, the actions to show and the user. */
    public final String buildActionsUrl(HashMap<String, String> oAuthParams, String actions, String userId) throws ASDKException {
        return buildActionsUrl(ACTIONS_CONFIG_KEY, oAuthParams, actions, userId);
    }

    public final String buildBioActionsUrl(HashMap<String, String> oAuthParams, String actions, String userId) throws ASDKException {
        return buildActionsUrl(BIO_ACTIONS_CONFIG_KEY, oAuthParams, actions, userId);
    }

    private String buildActionsUrl(String configKey, HashMap<String, String> oAuthParams, String actions, String userId) throws ASDKException {
        this.userId = userId;
        String page = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), configKey);
        Uri.Builder builder = Uri.parse(page).buildUpon();
        addRequestQueryParams(builder, (HashMap) oAuthParams, true);
        builder.appendQueryParameter("actions", actions);
        String runtimeUser = RunTimeVariables.getInstance().getUserId();
        if ((runtimeUser == null || runtimeUser.isEmpty()) && userId != null && !userId.isEmpty()) {
            builder.appendQueryParameter("login_hint", userId);
        }
        String url = builder.build().toString();
        sessionActionBuilder = new SessionAction.Builder()
                .addExtraAction(new Pair("actionName", "server_actions"), new Pair("apiRoute", url), new Pair("apiProvider", "eui"))
                .addTimestamp("apiStartTime", timeProvider.getSystemOrCachedTime());
        return url;
    }

    /** The actions page's result: handled as the forgot-password result, for the actions agent. */
    public final void handleAuthorizationCode(String code) {
        handleResult(code);
    }

    public final void setLoading(boolean visible) {
        loadingState.setValue(visible);
    }

    public final void returnException(Exception e) {
        reportException(e);
    }

    /**
     * The page URL with the OAuth parameters; the user goes in as login_hint when the run-time
     * user id does not already give one.
     */
    public final String buildUrl(boolean isAuthCode, HashMap oAuthParams, String userId) throws ASDKException {
        this.oAuthParams = oAuthParams;
        this.userId = userId;
        String page = EnvironmentSdkImpl.INSTANCE.getEnvironmentConfig(RunTimeVariables.getInstance().getEnvironment(), CONFIG_KEY);
        Uri.Builder builder = Uri.parse(page).buildUpon();
        addRequestQueryParams(builder, oAuthParams, true);
        String runtimeUser = RunTimeVariables.getInstance().getUserId();
        if ((runtimeUser == null || runtimeUser.isEmpty()) && userId != null && !userId.isEmpty()) {
            builder.appendQueryParameter("login_hint", userId);
        }
        AsdkLog.d("Forgot password for " + (isAuthCode ? "auth code" : "access token"));
        return builder.build().toString();
    }

    /**
     * The redirect's value: in the auth code flow the auth code response, a 303 answer as a
     * Sprint user's token, else the session it carries is exchanged for an access token.
     */
    public final void handleResult(String response) {
        ResponseListener listener = resultListener();
        if (RunTimeVariables.getInstance().isAuthCode()) {
            try {
                listener.onSuccess(new Response(Utility.parseRasAuthCodeResponse(userId, response, sessionActions, RasPrefs.getInstance())));
            } catch (Exception e) {
                AsdkLog.e(e);
                listener.onError(e);
            }
            loadingState.setValue(false);
        } else if (response.contains("\"statusCode\":303")) {
            getWebviewClient().handleSprintUsers(response, userId, sessionActions, listener);
            loadingState.setValue(false);
        } else {
            loadingState.setValue(true);
            getWebviewClient().saveSessionAndRequestAccessToken(response, listener, "passwordAuth")
                    .transform(() -> loadingState.postValue(false))
                    .subscribe();
        }
    }

    public final void reportException(Exception e) {
        markFailed();
        resultListener().onError(e);
    }

    public final void reportServerError(int errorCode, String description, String failingUrl) {
        markFailed();
        if (errorCallback != null) {
            errorCallback.onError(errorCode, description, failingUrl);
        } else {
            listener().onError(errorCode, description, failingUrl);
        }
    }

    private void markFailed() {
        try {
            GenerateRemReport.getPrimaryAppParams(getRemFlowName(oAuthParams)).setStatus("failed");
        } catch (Exception e) {
            AsdkLog.e(e);
        }
    }
}
