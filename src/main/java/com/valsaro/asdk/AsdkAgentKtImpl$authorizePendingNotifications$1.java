/*
 * Keeps the resume state for authorizePendingNotifications$suspendImpl on AsdkBaseAgent. On resume
 * it saves the delivered result, sets the sign bit of label, and calls the static method again,
 * passing itself as the continuation and null for the other three arguments.
 */
package com.valsaro.asdk;

import coroutines.Continuation;
import internal.ContinuationImpl;
import internal.DebugMetadata;

@DebugMetadata(c = "com.valsaro.asdk.AsdkAgentKtImpl", f = "AsdkAgentKtImpl.kt", l = 73, m = "authorizePendingNotifications$suspendImpl")
final class AsdkAgentKtImpl$authorizePendingNotifications$1 extends ContinuationImpl {
    int label;
    Object result;
    final AsdkBaseAgent this$0;

    public AsdkAgentKtImpl$authorizePendingNotifications$1(AsdkBaseAgent asdkBaseAgent, Continuation continuation) {
        super(continuation);
        this.this$0 = asdkBaseAgent;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return AsdkBaseAgent.authorizePendingNotifications$suspendImpl(this.this$0, null, null, null, this);
    }
}
