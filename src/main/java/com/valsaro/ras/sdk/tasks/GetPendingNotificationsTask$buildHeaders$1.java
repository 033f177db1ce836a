/*
 * Continuation for GetPendingNotificationsTask.buildHeaders. It stores the resume result, the
 * suspension label and one saved value, then re-enters buildHeaders with itself.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetPendingNotificationsTask",
   f = "GetPendingNotificationsTask.kt",
   l = {126},
   m = "buildHeaders"
)
final class GetPendingNotificationsTask$buildHeaders$1 extends ContinuationImpl {
   Object result;
   final GetPendingNotificationsTask task;
   int label;
   Object state0;

   public GetPendingNotificationsTask$buildHeaders$1(GetPendingNotificationsTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit lets buildHeaders tell a resume from a first call. Both ordinary
      // arguments are passed as null.
      this.label |= Integer.MIN_VALUE;
      return this.task.buildHeaders(null, null, this);
   }
}
