/*
 * Continuation for GetPendingNotificationsTask.runPendingNotificationTask. It keeps four saved
 * values, state0 to state3, together with the resume result and the suspension label between
 * suspension and resume.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Names the class, file and method used in coroutine debug traces.
 */
@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetPendingNotificationsTask",
   f = "GetPendingNotificationsTask.kt",
   l = {56},
   m = "runPendingNotificationTask"
)
final class GetPendingNotificationsTask$runPendingNotificationTask$1 extends ContinuationImpl {
   Object result;
   final GetPendingNotificationsTask task;
   int label;
   Object state0;
   Object state1;
   Object state2;
   Object state3;

   public GetPendingNotificationsTask$runPendingNotificationTask$1(GetPendingNotificationsTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // The sign bit marks a resume, and the single ordinary argument is passed as null.
      this.label |= Integer.MIN_VALUE;
      return this.task.runPendingNotificationTask(null, this);
   }
}
