/*
 * Continuation for GetProfileTask.runTask. It keeps six saved values, state0 to state5, with the
 * resume result and the label, and re-enters runTask when resumed.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetProfileTask",
   f = "GetProfileTask.kt",
   l = {109},
   m = "runTask"
)
final class GetProfileTask$runTask$1 extends ContinuationImpl {
   Object result;
   final GetProfileTask task;
   int label;
   Object state0;
   Object state1;
   Object state2;
   Object state3;
   Object state4;
   Object state5;

   public GetProfileTask$runTask$1(GetProfileTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks a resume instead of a new call. runTask's two ordinary
      // arguments arrive as null.
      this.label |= Integer.MIN_VALUE;
      return this.task.runTask(null, null, this);
   }
}
