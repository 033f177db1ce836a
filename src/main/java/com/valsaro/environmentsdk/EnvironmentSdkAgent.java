/*
 * Declares one lookup that returns a configuration value for an environment and key, possibly
 * throwing ASDKException.
 */
package com.valsaro.environmentsdk;

import androidx.annotation.Keep;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;

public interface EnvironmentSdkAgent {

    @Keep
    String getEnvironmentConfig(String environment, String key) throws ASDKException;
}
