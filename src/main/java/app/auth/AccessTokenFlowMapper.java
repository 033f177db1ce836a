/*
 * Turns each device UUID emitted upstream into a new observable access-token request for the
 * captured agent. The UUID is combined with the stored user info, client id, device id, biometric
 * flag and language in an AccessTokenOperation. The resulting stream is then chained through
 * BasApiTimestampConsumer, ApiResultMapper and PrefsStore. Those three stages share one
 * SessionAction builder made per call, so everything they record goes into the same action.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.ras.model.UserInfo;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

public final class AccessTokenFlowMapper implements Function {
    public final String clientId;
    public final String deviceId;
    public final boolean bioEnabled;
    public final String language;
    public final BasAgentImpl flow;
    public final UserInfo userInfo;

    public AccessTokenFlowMapper(BasAgentImpl flow, UserInfo userInfo, String clientId, String deviceId, boolean bioEnabled, String language) {
        this.flow = flow;
        this.userInfo = userInfo;
        this.clientId = clientId;
        this.deviceId = deviceId;
        this.bioEnabled = bioEnabled;
        this.language = language;
    }

    @Override
    public final Object apply(Object o) {
        String deviceUuid = (String) o;
        BasAgentImpl authFlow = this.flow;
        UserInfo userInfo = this.userInfo;
        String clientId = this.clientId;
        String deviceId = this.deviceId;
        boolean bioEnabled = this.bioEnabled;
        String language = this.language;
        // A new builder for each UUID keeps the session actions of separate requests apart.
        SessionAction.Builder sessionAction = new SessionAction.Builder();
        // resetSession runs while apply builds the chain, before anything subscribes to the new
        // operation.
        BasAgentImpl.resetSession();
        return Observable.create(new AccessTokenOperation(authFlow, userInfo, clientId, deviceId, deviceUuid, bioEnabled, language)).q(new BasApiTimestampConsumer(authFlow, sessionAction)).v(new ApiResultMapper(authFlow, bioEnabled, sessionAction)).p(new PrefsStore(authFlow, bioEnabled, sessionAction));
    }

}
