/*
 * Declares the deprecated agent contract for obtaining Dat tokens and related values. Most fetches
 * return an AsdkOperation or a Flow of Result, while the deprecated String and int getters answer
 * directly and signal failure by throwing ASDKException.
 */
package com.valsaro.datsdk;

import android.content.Context;

import androidx.annotation.Keep;

import com.valsaro.commonssdk.Result;
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthRequestConfig;
import com.valsaro.datsdk.networkauthentication.model.NetworkAuthToken;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.HashMap;

import kotlinx.coroutines.flow.Flow;

import operations.AsdkOperation;

@Deprecated
@Keep
public interface DatSdkAgent {
  AsdkOperation getDat();

  void disconnect();

  AsdkOperation getLDat();

  AsdkOperation getAkaDat();

  void clearDat(Context context);

  /**
   * Deprecated synchronous getters return the current value at once instead of through an
   * operation.
   */
  @Deprecated
  String getCurrentDat(int datType) throws ASDKException;

  @Deprecated
  String getCurrentDat() throws ASDKException;

  @Deprecated
  String getCurrentLDat() throws ASDKException;

  @Deprecated
  String getCurrentAka() throws ASDKException;

  AsdkOperation getDatToken() throws ASDKException;

  /**
   * Delivers the network authentication token as a Flow of Result values built from the given
   * config.
   */
  Flow<Result<NetworkAuthToken>> getNetworkAuthenticationToken(NetworkAuthRequestConfig config);

  @Deprecated
  AsdkOperation getEnrichedDat();

  AsdkOperation getDatForASDK();

  @Deprecated
  String getTransID() throws ASDKException;

  @Deprecated
  String getCurrentEnrichedDat() throws ASDKException;

  @Deprecated
  int getDatType() throws ASDKException;

  AsdkOperation fetchAkaDatForNetworkAuth(String clientId, Boolean trGenerationRequired, HashMap<String, String> oauthParams);
}
