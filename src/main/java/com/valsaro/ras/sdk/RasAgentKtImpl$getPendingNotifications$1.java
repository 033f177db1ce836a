/*
 * Holds the suspended state of RasAgentKtImpl's getPendingNotifications. When resumed,
 * invokeSuspend stores the result and re-enters the static suspendImpl with this continuation.
 */
package com.valsaro.ras.sdk;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(
   c = "com.valsaro.ras.sdk.RasAgentKtImpl",
   f = "RasAgentKtImpl.kt",
   l = {20},
   m = "getPendingNotifications$suspendImpl"
)
final class RasAgentKtImpl$getPendingNotifications$1 extends ContinuationImpl {
   Object result;
   final RasAgentKtImpl agent;
   int label;

   public RasAgentKtImpl$getPendingNotifications$1(RasAgentKtImpl agent, Continuation completion) {
      super(completion);
      this.agent = agent;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit marks a resume rather than a first call. The middle argument is
      // passed as null on re-entry.
      this.label |= Integer.MIN_VALUE;
      return RasAgentKtImpl.getPendingNotifications$suspendImpl(this.agent, null, this);
   }
}
