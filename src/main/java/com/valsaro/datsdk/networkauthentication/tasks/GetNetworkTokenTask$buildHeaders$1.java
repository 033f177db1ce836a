package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for GetNetworkTokenTask.buildHeaders. L$0 keeps the value needed after suspension,
 * and result receives what the awaited call returned.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetNetworkTokenTask", f = "GetNetworkTokenTask.kt", l = {105}, m = "buildHeaders")
final class GetNetworkTokenTask$buildHeaders$1 extends ContinuationImpl {
    Object L$0;
    int label;
    Object result;
    final GetNetworkTokenTask this$0;

    public GetNetworkTokenTask$buildHeaders$1(GetNetworkTokenTask networkTokenTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = networkTokenTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this as a resume, so buildHeaders continues from label instead of
        // beginning again.
        this.label |= 0x80000000;
        // Arguments are not read on resume, so null is passed.
        return this.this$0.buildHeaders(null, null, this);
    }
}
