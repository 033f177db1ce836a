package app.auth;

import org.json.JSONObject;

import io.reactivex.functions.Function;

/**
 * Maps the V3 profile answer (the profile JSON) to the user's first name; "" when the profile has
 * none.
 */
public final class ResponseMapper implements Function {
    @Override
    public final Object apply(Object obj) throws Exception {
        JSONObject profile = new JSONObject(String.valueOf(obj));
        return profile.optString("firstName", "");
    }
}
