package app.auth;

import com.valsaro.ras.RasAgentImpl;

import io.reactivex.functions.Function;
import operations.AsdkOperation;

/**
 * End of the legacy auth code chain: the failure (already reported by AuthCodeFailureStep) is
 * handed on to the caller unchanged.
 */
public final class AuthCodeErrorHandler implements Function {
    public final RasAgentImpl rasAgent;

    public AuthCodeErrorHandler(RasAgentImpl rasAgent) {
        this.rasAgent = rasAgent;
    }

    @Override
    public Object apply(Object obj) {
        return AsdkOperation.error((Throwable) obj);
    }
}
