/*
 * Continuation for LogoutTask.runTask, holding the resume result, the suspension label and two
 * saved values between suspending and resuming.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.LogoutTask",
   f = "LogoutTask.kt",
   l = {72},
   m = "runTask"
)
final class LogoutTask$runTask$1 extends ContinuationImpl {
   Object result;
   final LogoutTask task;
   int label;
   Object state0;
   Object state1;

   public LogoutTask$runTask$1(LogoutTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume. runTask is re-entered with null for its two ordinary
      // arguments and this continuation last.
      this.label |= Integer.MIN_VALUE;
      return this.task.runTask(null, null, this);
   }
}
