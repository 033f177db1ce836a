package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for buildHeaders. L$0 holds the one value that must survive the suspension, and
 * label records where execution continues.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetDasNetworkAuth", f = "GetDasNetworkAuth.kt", l = {139}, m = "buildHeaders")
final class GetDasNetworkAuth$buildHeaders$1 extends ContinuationImpl {
    Object L$0;
    int label;
    Object result;
    final GetDasNetworkAuth this$0;

    public GetDasNetworkAuth$buildHeaders$1(GetDasNetworkAuth dasNetworkAuthTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = dasNetworkAuthTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks this continuation as a re-entry, so buildHeaders picks up from label
        // instead of starting over.
        this.label |= 0x80000000;
        // On resume the arguments are ignored and state comes from this object, so null is passed.
        return this.this$0.buildHeaders(null, null, this);
    }
}
