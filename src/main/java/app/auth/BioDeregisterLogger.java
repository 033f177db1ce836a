/*
 * Logs a deregister response at verbose level through string concatenation, which uses its
 * toString and prints "null" for a null response.
 */
package app.auth;

import com.valsaro.bassdk.models.BasDeregisterResponse;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

public final class BioDeregisterLogger implements io.reactivex.functions.Consumer {
    @Override
    public final void accept(Object obj) {
        AsdkLog.v("bioDeregister: deregister response: " + ((BasDeregisterResponse) obj));
    }
}
