package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for runNetworkTokenTask. L$0 to L$4 keep five values across the suspension, result
 * takes the resumed value, and label picks the continuation point.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetNetworkTokenTask", f = "GetNetworkTokenTask.kt", l = {34}, m = "runNetworkTokenTask")
final class GetNetworkTokenTask$runNetworkTokenTask$1 extends ContinuationImpl {
    Object L$0;
    Object L$1;
    Object L$2;
    Object L$3;
    Object L$4;
    int label;
    Object result;
    final GetNetworkTokenTask this$0;

    public GetNetworkTokenTask$runNetworkTokenTask$1(GetNetworkTokenTask networkTokenTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = networkTokenTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The high bit makes runNetworkTokenTask recognise a re-entry and reuse this object.
        this.label |= 0x80000000;
        // The null is a placeholder; saved fields restore the task state.
        return this.this$0.runNetworkTokenTask(null, this);
    }
}
