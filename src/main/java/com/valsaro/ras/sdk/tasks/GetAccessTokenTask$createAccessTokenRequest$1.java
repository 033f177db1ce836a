/*
 * Continuation for GetAccessTokenTask.createAccessTokenRequest, which takes no ordinary arguments.
 * It keeps the resume result, the label and two saved values across the suspension, then re-enters
 * the method.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetAccessTokenTask",
   f = "GetAccessTokenTask.kt",
   l = {35},
   m = "createAccessTokenRequest"
)
final class GetAccessTokenTask$createAccessTokenRequest$1 extends ContinuationImpl {
   Object result;
   final GetAccessTokenTask task;
   int label;
   Object state0;
   Object state1;

   public GetAccessTokenTask$createAccessTokenRequest$1(GetAccessTokenTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit tells the re-entered method it is resuming rather than starting
      // afresh.
      this.label |= Integer.MIN_VALUE;
      return this.task.createAccessTokenRequest(this);
   }
}
