package app.auth;

import android.content.Context;

import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.ras.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Host of the legacy RAS token calls (RasAgentImpl): builds their request bodies and reads the
 * stored access token and auth code.
 */
public class TokenRequestManager extends AuthHost {

    /**
     * The JSON body of a token, auth code or logout request: the caller's OAuth parameters, client
     * and transaction id, the device details, the user id and password when given, and the stored
     * SSO session id (the not-me user's for a not-me flow).
     */
    public String buildRequestBody(Map extras, String userId, String password, Context context, boolean logout) throws ASDKException {
        try {
            RunTimeVariables runTime = RunTimeVariables.getInstance();
            JSONObject body = new JSONObject();
            if (extras != null) {
                for (Object key : extras.keySet()) {
                    body.put(String.valueOf(key), extras.get(key));
                }
            }
            body.put("client_id", runTime.getClientId());
            body.put("trans_id", runTime.getTransId());
            body.put("device", Utility.buildDeviceMoreDetailsJson(context));
            if (!logout) {
                if (userId != null && !userId.isEmpty()) body.put("user_id", userId);
                if (password != null && !password.isEmpty()) body.put("password", password);
                body.put("keep_me_logged_in", runTime.isKeepMeLogin());
            }
            rasPrefs = RasPrefs.getInstance();
            String sessionId = runTime.isNotMeUser() ? runTime.getNotMeSessionId()
                    : rasPrefs.readString("com.valsaro.rassdk_session_id", null);
            if (sessionId != null && !sessionId.isEmpty()) body.put("sso_session_id", sessionId);
            return body.toString();
        } catch (JSONException e) {
            throw ExceptionHandler.getInstance().getSystemException(ExceptionCode.PARSE, ExceptionHandler.getInstance().getErrorDetails(e));
        }
    }

    /**
     * The stored access token (the not-me user's when one is signed in). With {@code current} the
     * SSO session must still be valid. No token, or no valid session, fails with NO_SESSION.
     */
    public AccessToken getAccessToken(Context context, boolean current) throws ASDKException {
        if (current && !Utility.isSessionValid(context)) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION, ExceptionCode.NO_SESSION.getErrorDescription());
        }
        RunTimeVariables runTime = RunTimeVariables.getInstance();
        prefs = RasPrefs.getInstance();
        String json = runTime.isNotMeUser() ? runTime.getNotMeAccessToken()
                : prefs.readString("com.valsaro.rassdk.accesstoken", null);
        if (json == null || json.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION, ExceptionCode.NO_SESSION.getErrorDescription());
        }
        return Utility.jsonUtils.fromAccessTokenJson(json);
    }

    /** The stored auth code of the valid SSO session; NO_SESSION without one. */
    public AuthCode getCurrentAuthCode(Context context) throws ASDKException {
        prefs = RasPrefs.getInstance();
        String json = prefs.readString("com.valsaro.rassdk.authcode", null);
        if (!Utility.isSessionValid(context) || json == null || json.isEmpty()) {
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION, ExceptionCode.NO_SESSION.getErrorDescription());
        }
        return Utility.jsonUtils.fromAuthJson(json);
    }
}
