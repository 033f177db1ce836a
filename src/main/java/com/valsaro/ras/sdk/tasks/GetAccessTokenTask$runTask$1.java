/*
 * Continuation for GetAccessTokenTask.runTask, whose metadata lists two suspension points. The
 * label records which one was reached, and state0 and state1 keep values across them.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetAccessTokenTask",
   f = "GetAccessTokenTask.kt",
   l = {106, 108},
   m = "runTask"
)
final class GetAccessTokenTask$runTask$1 extends ContinuationImpl {
   Object result;
   final GetAccessTokenTask task;
   int label;
   Object state0;
   Object state1;

   public GetAccessTokenTask$runTask$1(GetAccessTokenTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, and both ordinary arguments are then passed as null.
      this.label |= Integer.MIN_VALUE;
      return this.task.runTask(null, null, this);
   }
}
