/*
 * Keeps the state of a suspended createUpdatePasswordRequest call on ProfileDataSourceImpl: the L$
 * fields hold values saved across the suspension, label holds the resume point, and invokeSuspend
 * stores the resumed result and calls that method again with this object so it continues from
 * where it stopped.
 */
package com.valsaro.profilesdk.data;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.DebugMetadata;

@DebugMetadata(c = "com.valsaro.profilesdk.data.ProfileDataSourceImpl", f = "ProfileDataSourceImpl.kt", l = {89}, m = "createUpdatePasswordRequest")
final class ProfileDataSourceImpl$createUpdatePasswordRequest$1 extends ContinuationImpl {
  Object L$0;

  Object L$1;

  Object L$2;

  int label;

  Object result;

  final /* synthetic */ ProfileDataSourceImpl this$0;

  public ProfileDataSourceImpl$createUpdatePasswordRequest$1(ProfileDataSourceImpl profileDataSource,
      Continuation continuation) {
    super(continuation);
    this.this$0 = profileDataSource;
  }

  @Override
  public final Object invokeSuspend(Object result) {
    this.result = result;
    this.label |= Integer.MIN_VALUE;
    return this.this$0.createUpdatePasswordRequest(null, null, null, (Continuation)this);
  }
}
