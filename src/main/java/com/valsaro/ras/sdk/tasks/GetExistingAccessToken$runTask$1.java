/*
 * Continuation for GetExistingAccessToken.runTask, with no saved values beyond the resume result
 * and the label. On resume it calls runTask again with itself.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetExistingAccessToken",
   f = "RasTasks.kt",
   l = {26},
   m = "runTask"
)
final class GetExistingAccessToken$runTask$1 extends ContinuationImpl {
   Object result;
   final GetExistingAccessToken task;
   int label;

   public GetExistingAccessToken$runTask$1(GetExistingAccessToken task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, so runTask does not begin anew. Its two ordinary arguments
      // are null.
      this.label |= Integer.MIN_VALUE;
      return this.task.runTask(null, null, this);
   }
}
