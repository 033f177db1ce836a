package app.auth;

import android.content.Context;

import java.util.Map;

/** First step of the legacy auth code call: the signed POST to API_AUTH_CODE. */
public final class AuthCodeRequestStep extends SignedTokenRequestStep {

    public AuthCodeRequestStep(TokenRequestManager tokenRequestManager, Context context, Map extras, String datToken, String userId, String password) {
        super("API_AUTH_CODE", tokenRequestManager, context, extras, datToken, userId, password);
    }
}
