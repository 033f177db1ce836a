/*
 * Keeps the suspended state of CheckForValidSession.runTask: the resume result, the suspension
 * label and one saved value in state0. On resume it re-enters runTask.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.CheckForValidSession",
   f = "RasTasks.kt",
   l = {38},
   m = "runTask"
)
final class CheckForValidSession$runTask$1 extends ContinuationImpl {
   Object result;
   final CheckForValidSession task;
   int label;
   Object state0;

   public CheckForValidSession$runTask$1(CheckForValidSession task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, and runTask's two ordinary arguments arrive as null.
      this.label |= Integer.MIN_VALUE;
      return this.task.runTask(null, null, this);
   }
}
