/*
 * Continuation for RasNetworkTask.runNetworkCall. It keeps eight saved values, state0 to state7,
 * with the resume result and the suspension label.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.RasNetworkTask",
   f = "RasNetworkTask.kt",
   l = {173},
   m = "runNetworkCall"
)
final class RasNetworkTask$runNetworkCall$1 extends ContinuationImpl {
   Object result;
   final RasNetworkTask task;
   int label;
   Object state0;
   Object state1;
   Object state2;
   Object state3;
   Object state4;
   Object state5;
   Object state6;
   Object state7;

   public RasNetworkTask$runNetworkCall$1(RasNetworkTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      // Re-enters runNetworkCall with null for all five ordinary arguments and itself last. The
      // sign bit set above marks the call as a resume.
      return this.task.runNetworkCall(null, null, null, null, null, this);
   }
}
