/*
 * Takes each GeneralRequest it receives and records on a shared session-action builder which URL
 * is called, tags the provider as "bas", and stamps "apiStartTime" from the flow's network clock.
 * The builder is changed in place, so whatever later builds the session action sees these entries.
 * A TimeNotAvailableException from getSystemOrCachedTime propagates out of accept.
 */
package app.auth;

import com.valsaro.bassdk.BasAgentImpl;

import io.reactivex.functions.Consumer;
import kotlin.Pair;
import com.valsaro.commonssdk.models.GeneralRequest;
import com.valsaro.commonssdk.sessionaction.SessionAction;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;

public final class BasApiTimestampConsumer implements Consumer {
    public final BasAgentImpl flowContext;
    public final SessionAction.Builder sessionBuilder;

    public BasApiTimestampConsumer(BasAgentImpl authFlowContext, SessionAction.Builder builder) {
        this.flowContext = authFlowContext;
        this.sessionBuilder = builder;
    }

    @Override
    public final void accept(Object obj) throws CustomException.TimeNotAvailableException {
        this.sessionBuilder.addExtraAction(new Pair[]{new Pair("apiRoute", ((GeneralRequest) obj).getUrl()), new Pair("apiProvider", "bas")}).addTimestamp("apiStartTime", this.flowContext.networkTime.getSystemOrCachedTime());
    }
}
