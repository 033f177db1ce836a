package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for runNetworkAuthCodeTask. L$0 to L$4 preserve five values across the suspension,
 * and label records the resume point inside the method.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetNetworkAuthCodeTask", f = "GetNetworkAuthCodeTask.kt", l = {43}, m = "runNetworkAuthCodeTask")
final class GetNetworkAuthCodeTask$runNetworkAuthCodeTask$1 extends ContinuationImpl {
    Object L$0;
    Object L$1;
    Object L$2;
    Object L$3;
    Object L$4;
    int label;
    Object result;
    final GetNetworkAuthCodeTask this$0;

    public GetNetworkAuthCodeTask$runNetworkAuthCodeTask$1(GetNetworkAuthCodeTask networkAuthCodeTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = networkAuthCodeTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The flag bit tells runNetworkAuthCodeTask to reuse this continuation and resume at
        // label, not restart the task.
        this.label |= 0x80000000;
        // The null argument is a placeholder because the saved fields supply everything needed.
        return this.this$0.runNetworkAuthCodeTask(null, this);
    }
}
