package com.valsaro.datsdk.networkauthentication.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Resume state for GetNetworkAuthCodeTask.buildHeaders. L$0 keeps the value needed after
 * suspension, and result carries the value the awaited call produced.
 */
@DebugMetadata(c = "com.valsaro.datsdk.networkauthentication.tasks.GetNetworkAuthCodeTask", f = "GetNetworkAuthCodeTask.kt", l = {131}, m = "buildHeaders")
final class GetNetworkAuthCodeTask$buildHeaders$1 extends ContinuationImpl {
    Object L$0;
    int label;
    Object result;
    final GetNetworkAuthCodeTask this$0;

    public GetNetworkAuthCodeTask$buildHeaders$1(GetNetworkAuthCodeTask networkAuthCodeTask, Continuation<Object> continuation) {
        super(continuation);
        this.this$0 = networkAuthCodeTask;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks a re-entry, so buildHeaders continues from label rather than
        // treating this as a new caller.
        this.label |= 0x80000000;
        // The arguments are unused on resume; state lives in this object.
        return this.this$0.buildHeaders(null, null, this);
    }
}
