package com.valsaro.pushhandlersdk;

import android.content.Context;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.Map;

/**
 * Handles a push message of the identity service (PushHandlerAgentImpl): shows the notification
 * that opens the PIN or biometric approval screen.
 */
public interface PushHandlerAgent {

    void handleRemoteMessage(Context context, String remoteMessage, Map<String, String> dataMap) throws ASDKException;
}
