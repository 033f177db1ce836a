package app.auth;

import android.content.Context;

import java.util.Map;

/** First step of the legacy access token call: the signed POST to API_ACCESS_TOKEN. */
public final class AccessTokenRequestStep extends SignedTokenRequestStep {

    public AccessTokenRequestStep(TokenRequestManager tokenRequestManager, Context context, Map extras, String datToken, String userId, String password) {
        super("API_ACCESS_TOKEN", tokenRequestManager, context, extras, datToken, userId, password);
    }
}
