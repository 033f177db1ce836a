package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for GetDatTask.runTask. L$0 and L$1 hold the values needed after the suspension
 * point, and label selects where to continue.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetDatTask", f = "GetDatTask.kt", l = {13}, m = "runTask")
final class GetDatTask$runTask$1 extends ContinuationImpl {
    Object L$0;
    Object L$1;
    int label;
    Object result;
    final GetDatTask this$0;

    public GetDatTask$runTask$1(GetDatTask datTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = datTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The high bit distinguishes a resume from a first call, so runTask reuses this object.
        this.label |= 0x80000000;
        // The nulls are placeholders; real state is read from this continuation.
        return this.this$0.runTask(null, null, this);
    }
}
