/*
 * Emits a parsed RAS access-token response when the token payload holds a token and has either an
 * action or a valid SSO session; otherwise it throws, which fails the stream. Parsing uses the
 * flat mapper's user, session actions, preferences and input value. Before emitting, any direct id
 * token is passed to checkPushValues with the runtime client id and environment.
 */
package app.auth;

import com.valsaro.commonssdk.models.AccessTokenResponse;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.datsdk.internal.InternalRequestAgentKt;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.ras.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Ras access token subscriber
 */

public final class RasAccessTokenSubscriber implements ObservableOnSubscribe {
    public final TokenFlatMapper rasContext;
    public final String token;

    public RasAccessTokenSubscriber(TokenFlatMapper authAccessTokenFlatMapper, String jwtToken) {
        this.rasContext = authAccessTokenFlatMapper;
        this.token = jwtToken;
    }


    @Override
    public final void subscribe(ObservableEmitter emitter) throws Exception {
        // Parsing runs before the token check, so it happens even when the payload has no token
        // key.
        AccessTokenResponse rasAccessTokenResponse = Utility.parseRasAccessTokenResponse(
                rasContext.userInfo.getMsisdn(),
                token,
                rasContext.flowContext.sessionActions,
                rasContext.flowContext.rasPrefs,
                rasContext.inputValue);
        // The JSON is parsed again only to test for the token key; without it, the raw payload
        // becomes the SERVER_ACTIONS exception message.
        if(new JSONObject(token).has("token")){
            String action = rasAccessTokenResponse.getAction();
            // A non-empty action is accepted even when the session is invalid. When there is no
            // action, a missing access token is treated as an invalid session.
            if ((action != null && !action.isEmpty())
                    || (rasAccessTokenResponse.getAccessToken() != null
                    && Utility.isSessionValid(rasAccessTokenResponse.getAccessToken().getSsoSessionId(),
                    rasAccessTokenResponse.getAccessToken().getSsoSessionTtl()))) {
                if (null != rasAccessTokenResponse.getAccessToken()) {
                    // Only a present id_token.direct entry triggers the push check, and the cast
                    // expects that entry to be a String.
                    String idToken = (String) rasAccessTokenResponse.getAccessToken().getIdTokens().get("id_token.direct");
                    String clientId = (String) RunTimeVariables.getInstance().getOauthParams().get("client_id");
                    String environment = RunTimeVariables.getInstance().getEnvironment();
                    if (idToken != null) {
                        // Environment.valueOf needs the runtime environment string to match a
                        // constant name exactly; otherwise it throws IllegalArgumentException and
                        // the stream fails before emitting.
                        InternalRequestAgentKt.InternalRequestAgent(clientId, Environment.valueOf(environment))
                                .checkPushValues(idToken, "bioAuth");
                    }
                }
                emitter.onNext(rasAccessTokenResponse);
                return;
            }
            // Reached when the payload has no action and either no access token or an invalid SSO
            // session.
            throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NO_SESSION, "session is expired or invalid");
        }
        throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.SERVER_ACTIONS, token);
    }
}
