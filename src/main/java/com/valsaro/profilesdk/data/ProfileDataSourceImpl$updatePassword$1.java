package com.valsaro.profilesdk.data;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

/**
 * Continuation state for updatePassword. L$0, L$1 and J$0 (a long) keep its locals across the
 * suspension point.
 */
@DebugMetadata(c = "com.valsaro.profilesdk.data.ProfileDataSourceImpl", f = "ProfileDataSourceImpl.kt", l = {50}, m = "updatePassword")
final class ProfileDataSourceImpl$updatePassword$1 extends ContinuationImpl {
  Object L$0;

  Object L$1;

  long J$0;

  int label;

  Object result;

  final /* synthetic */ ProfileDataSourceImpl this$0;

  public ProfileDataSourceImpl$updatePassword$1(ProfileDataSourceImpl profileDataSource,
      Continuation continuation) {
    super(continuation);
    this.this$0 = profileDataSource;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    // Sets the sign bit so the re-entered call resumes. Resuming goes through
    // updatePassword; the null arguments are ignored on resume.
    this.label |= Integer.MIN_VALUE;
    return this.this$0.updatePassword(null, null, (Continuation)this);
  }
}
