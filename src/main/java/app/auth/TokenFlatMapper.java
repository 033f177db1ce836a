/*
 * flatMap function that turns each emitted string into a new Observable driven by a
 * RasAccessTokenSubscriber.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import com.valsaro.ras.model.UserInfo;
import io.reactivex.functions.Function;

public final class TokenFlatMapper implements Function {
    public final BasAgentImpl flowContext;
    public final UserInfo userInfo;
    public final String inputValue;

    public TokenFlatMapper(BasAgentImpl authFlowContext, UserInfo userInfo, String inputValue) {
        this.flowContext = authFlowContext;
        this.userInfo = userInfo;
        this.inputValue = inputValue;
    }

    @Override
    public final Object apply(Object obj) {
        // Each emission gets its own subscriber, which receives this mapper, with its agent, user
        // info and input value, together with the emitted string.
        return io.reactivex.Observable.create(new RasAccessTokenSubscriber(this, (String) obj));
    }
}
