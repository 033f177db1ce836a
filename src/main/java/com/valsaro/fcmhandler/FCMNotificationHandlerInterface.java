/*
 * @Keep callback contract for a Firebase message with its data map, plus two string constants and
 * a Companion set to DefaultInstanceHolder.INSTANCE.
 */
package com.valsaro.fcmhandler;

import app.auth.DefaultInstanceHolder;

import androidx.annotation.Keep;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@Keep
public interface FCMNotificationHandlerInterface {
    public static final DefaultInstanceHolder Companion = DefaultInstanceHolder.INSTANCE;
    public static final String APP_ID = "tmoID";
    public static final String F_DAT = "Device_Details";

    @Keep
    void onMessageReceived(RemoteMessage remoteMessage, Map<String, String> map);
}
