/*
 * Converts the auth-code JSON string into an AuthCodeResponse, using the session's actions and
 * preferences, and marks the user as bio-registered.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.commonssdk.models.AuthCodeResponse;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.functions.Function;

/**
 * Auth code response function
 */
public final class AuthCodeResponseFunction implements Function {
    public final BasAgentImpl session;

    public final UserInfo userInfo;

    public AuthCodeResponseFunction(BasAgentImpl session,UserInfo userInfo) {
        this.session = session;
        this.userInfo = userInfo;
    }

    @Override
    public final Object apply(Object obj) throws Exception {
        String strrr = (String) obj;
        // The status value is read as text and parsed to an int; a missing key throws
        // JSONException and non-numeric text throws NumberFormatException.
        JSONObject jsonObject = new JSONObject(strrr);
        AuthCodeResponse authCodeResponse
                = Utility.parseRasAuthCodeResponse(
                userInfo.getMsisdn(),
                strrr,
                java.lang.Integer.parseInt(jsonObject.getString("status")),
                session.sessionActions, session.rasPrefs
        );
        // The flag is set on every response this function returns, whatever its status.
        authCodeResponse.setUserIsBioRegistered(true);
        return authCodeResponse;
    }
}
