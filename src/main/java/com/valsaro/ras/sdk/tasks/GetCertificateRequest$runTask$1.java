/*
 * Continuation for GetCertificateRequest.runTask. It keeps six saved values, state0 to state5,
 * plus the resume result and the suspension label, and re-enters runTask on resume.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetCertificateRequest",
   f = "GetCertificateRequest.kt",
   l = {56},
   m = "runTask"
)
final class GetCertificateRequest$runTask$1 extends ContinuationImpl {
   Object result;
   final GetCertificateRequest task;
   int label;
   Object state0;
   Object state1;
   Object state2;
   Object state3;
   Object state4;
   Object state5;

   public GetCertificateRequest$runTask$1(GetCertificateRequest task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit flags a resume, and runTask's two ordinary arguments are passed as null.
      this.label |= Integer.MIN_VALUE;
      return this.task.runTask(null, null, this);
   }
}
