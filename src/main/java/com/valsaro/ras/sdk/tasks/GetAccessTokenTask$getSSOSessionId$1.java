/*
 * Continuation for GetAccessTokenTask.getSSOSessionId. It stores the resume result, the suspension
 * label and one saved value in state0, then re-enters the method with itself as the only argument.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetAccessTokenTask",
   f = "GetAccessTokenTask.kt",
   l = {22},
   m = "getSSOSessionId"
)
final class GetAccessTokenTask$getSSOSessionId$1 extends ContinuationImpl {
   Object result;
   final GetAccessTokenTask task;
   int label;
   Object state0;

   public GetAccessTokenTask$getSSOSessionId$1(GetAccessTokenTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit distinguishes a resume from a new call to getSSOSessionId.
      this.label |= Integer.MIN_VALUE;
      return this.task.getSSOSessionId(this);
   }
}
