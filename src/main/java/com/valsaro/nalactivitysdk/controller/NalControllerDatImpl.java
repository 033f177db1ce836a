/*
 * Builds the DAT agents for one client and environment, then forwards each DAT request to one of
 * them. The constructor creates the SDK agent and the internal agent from the client and trans ids
 * in userInfo. getDatWithPriorityFlags uses the internal agent; every other getter uses the SDK
 * agent.
 */
package com.valsaro.nalactivitysdk.controller;

import android.content.Context;

import androidx.annotation.Keep;

import com.valsaro.datsdk.DatSdkAgentImpl;
import com.valsaro.datsdk.dat.DatAgentImplKt;
import com.valsaro.datsdk.dat.DatAgentInternal;
import com.valsaro.environmentsdk.Environment;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.model.UserInfo;

import operations.AsdkOperation;

/**
 * NalControllerDatImpl class implements the DAT methods.
 */

public class NalControllerDatImpl implements NalControllerDat {

  public DatSdkAgentImpl sdkAgent;
  public DatAgentInternal datAgent;

  @Keep
  public NalControllerDatImpl(Context context, UserInfo userInfo, String envName) {
    // Any failure here is only logged, for example Environment.valueOf rejecting envName. If
    // sdkAgent fails, both fields stay null; if only datAgent fails, sdkAgent is still set.
    try {
      sdkAgent = DatSdkAgentImpl.getInstance(envName, userInfo.getClientId(), userInfo.getTransId());
      datAgent = DatAgentImplKt.DatAgentInternal(userInfo.getClientId(), Environment.valueOf(envName), userInfo.getTransId());
    } catch (Exception e) {
      AsdkLog.e(e);
    }
  }

  @Override
  public AsdkOperation getAkaDat() {
    return sdkAgent.getAkaDat();
  }

  @Override
  public AsdkOperation getEnrichmentDat() {
    return sdkAgent.getEnrichedDat();
  }

  @Override
  public AsdkOperation getLDat() {
    return sdkAgent.getLDat();
  }

  @Override
  public AsdkOperation getEnrichmentOrLDat() {
    return sdkAgent.getDatForASDK();
  }

  @Override
  public AsdkOperation getDatWithPriorityFlags() {
    return datAgent.getDatWithPriorityFlagsObservable();
  }
}
