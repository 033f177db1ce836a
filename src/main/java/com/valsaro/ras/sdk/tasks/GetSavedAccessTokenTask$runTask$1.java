/*
 * Continuation for GetSavedAccessTokenTask.runTask. It keeps the resume result, the suspension
 * label and two saved values, and on resume calls runTask again with itself.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetSavedAccessTokenTask",
   f = "RasTasks.kt",
   l = {53},
   m = "runTask"
)
final class GetSavedAccessTokenTask$runTask$1 extends ContinuationImpl {
   Object result;
   final GetSavedAccessTokenTask task;
   int label;
   Object state0;
   Object state1;

   public GetSavedAccessTokenTask$runTask$1(GetSavedAccessTokenTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit flags a resume, and both ordinary arguments are passed as null.
      this.label |= Integer.MIN_VALUE;
      return this.task.runTask(null, null, this);
   }
}
