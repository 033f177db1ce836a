package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for runDasNetworkAuthTask. Four slots, L$0 to L$3, keep the values that must
 * outlive the suspension point, and result receives the resumed value.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetDasNetworkAuth", f = "GetDasNetworkAuth.kt", l = {47}, m = "runDasNetworkAuthTask")
final class GetDasNetworkAuth$runDasNetworkAuthTask$1 extends ContinuationImpl {
    Object L$0;
    Object L$1;
    Object L$2;
    Object L$3;
    int label;
    Object result;
    final GetDasNetworkAuth this$0;

    public GetDasNetworkAuth$runDasNetworkAuthTask$1(GetDasNetworkAuth dasNetworkAuthTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = dasNetworkAuthTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The flag bit lets runDasNetworkAuthTask recognise its own continuation and jump to the
        // stored label instead of allocating a new one.
        this.label |= 0x80000000;
        // Passing null is enough because the saved slots replace the argument on resume.
        return this.this$0.runDasNetworkAuthTask(null, this);
    }
}
