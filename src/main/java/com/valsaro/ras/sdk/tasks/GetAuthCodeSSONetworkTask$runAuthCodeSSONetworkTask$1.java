/*
 * Continuation for GetAuthCodeSSONetworkTask.runAuthCodeSSONetworkTask. It holds four saved
 * values, state0 to state3, alongside the resume result and the suspension label.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetAuthCodeSSONetworkTask",
   f = "GetAuthCodeSSONetworkTask.kt",
   l = {101},
   m = "runAuthCodeSSONetworkTask"
)
final class GetAuthCodeSSONetworkTask$runAuthCodeSSONetworkTask$1 extends ContinuationImpl {
   Object result;
   final GetAuthCodeSSONetworkTask task;
   int label;
   Object state0;
   Object state1;
   Object state2;
   Object state3;

   public GetAuthCodeSSONetworkTask$runAuthCodeSSONetworkTask$1(GetAuthCodeSSONetworkTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks a resume, not a fresh call. The ordinary argument is passed as
      // null here, while state0 to state3 hold what was saved.
      this.label |= Integer.MIN_VALUE;
      return this.task.runAuthCodeSSONetworkTask(null, this);
   }
}
