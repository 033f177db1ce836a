/*
 * Continuation for GetAuthCodeSSONetworkTask.buildHeaders. It keeps the resume result, the
 * suspension label and one saved value, and on resume calls buildHeaders again with itself.
 */
package com.valsaro.ras.sdk.tasks;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Names the class, source file and method shown in coroutine debug traces.
 */
@DebugMetadata(
   c = "com.valsaro.ras.sdk.tasks.GetAuthCodeSSONetworkTask",
   f = "GetAuthCodeSSONetworkTask.kt",
   l = {63},
   m = "buildHeaders"
)
final class GetAuthCodeSSONetworkTask$buildHeaders$1 extends ContinuationImpl {
   Object result;
   final GetAuthCodeSSONetworkTask task;
   int label;
   Object state0;

   public GetAuthCodeSSONetworkTask$buildHeaders$1(GetAuthCodeSSONetworkTask task, Continuation completion) {
      super(completion);
      this.task = task;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      this.label |= Integer.MIN_VALUE;
      return this.task.buildHeaders(null, null, this);
   }
}
