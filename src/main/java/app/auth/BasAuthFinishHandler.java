/*
 * Consumes the token produced when bas authentication finishes and stores it on the flow's auth
 * result.
 */
package app.auth;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

import io.reactivex.functions.Consumer;
public final class BasAuthFinishHandler implements Consumer {

    public final BasAuthFlow flow;

    public BasAuthFinishHandler(BasAuthFlow basAuthFlow) {
        this.flow = basAuthFlow;
    }

    @Override
    public void accept(Object obj) throws ASDKException {
        String authToken = (String) obj;
        // The token itself is not logged, only whether one was received.
        AsdkLog.v(Strings2.concat("basAuthFinish success: ", authToken != null ? "present" : "null"));
        // Stored as received, null included, with no check.
        flow.authResult.setAuthToken(authToken);
    }
}
