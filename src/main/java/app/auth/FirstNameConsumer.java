/*
 * Reads a JSON string and, when it has a firstName key, stores that name in the UserInfo singleton
 * and updates the access token with it.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.ras.model.UserInfo;
import com.valsaro.ras.utils.Utility;
import io.reactivex.functions.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirstNameConsumer implements Consumer {
    public final FirstNameOwner requestMapper;

    public FirstNameConsumer(FirstNameOwner profileV3RequestMapper) {
        this.requestMapper = profileV3RequestMapper;
    }

    @Override
    public final void accept(Object obj) throws ASDKException, JSONException {
        // Input that is not valid JSON throws JSONException to the stream; a missing key changes
        // nothing.
        JSONObject jSONObject = new JSONObject((String) obj);
        if (jSONObject.has("firstName")) {
            UserInfo userInfo = UserInfo.getInstance(this.requestMapper.profileTaskHelper.context);
            userInfo.firstName(jSONObject.getString("firstName"));
            // The name is read back from userInfo after it is set, so the token gets the stored
            // value.
            Utility.updateAccessTokenWithFirstName(userInfo.getFirstName());
        }
    }
}
