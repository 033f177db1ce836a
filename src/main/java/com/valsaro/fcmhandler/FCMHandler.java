/*
 * Callback contract for a Firebase message and its data map that may throw ASDKException.
 */
package com.valsaro.fcmhandler;

import com.google.firebase.messaging.RemoteMessage;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.Map;

public interface FCMHandler {
    void onMessageReceived(RemoteMessage remoteMessage, Map<String, String> map) throws ASDKException;
}
