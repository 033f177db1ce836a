package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for runTask. L$0 and L$1 keep values that must survive the suspension at line 14 of
 * the Kotlin source.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetAKADatTask", f = "GetAKADatTask.kt", l = {14}, m = "runTask")
final class GetAKADatTask$runTask$1 extends ContinuationImpl {
    Object L$0;
    Object L$1;
    int label;
    Object result;
    final GetAKADatTask this$0;

    public GetAKADatTask$runTask$1(GetAKADatTask akaDatTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = akaDatTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the high bit tells runTask this object is being resumed rather than being a
        // fresh caller continuation, so it reuses it.
        this.label |= 0x80000000;
        // The null arguments are not read on resume; runTask restores its state from this object.
        return this.this$0.runTask(null, null, this);
    }
}
