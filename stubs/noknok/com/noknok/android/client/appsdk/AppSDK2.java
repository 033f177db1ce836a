/*
 * Stand-in for the Nok Nok Labs FIDO UAF client SDK (com.noknok.android.client.*), which no public
 * registry serves. Only the members the app calls. No authenticator exists behind it: registration
 * and authentication answer NO_SUITABLE_AUTHENTICATOR, never a signed response.
 */
package com.noknok.android.client.appsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.noknok.android.client.utils.ActivityProxy;
import com.noknok.android.client.utils.Logger;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Entry point for UAF operations over the clients added to it: the device id, starting an operation
 * and processing the server's UAF message.
 */
public class AppSDK2 {
    private static final String TAG = "AppSDK2";
    private static final String PREFS = "com.noknok.android.client.appsdk";
    private static final String KEY_DEVICE_ID = "deviceId";
    /** The "op" of a UAF message header, also when the message sits escaped inside a JSON string. */
    private static final Pattern UAF_OP = Pattern.compile("\\\\?\"op\\\\?\"\\s*:\\s*\\\\?\"(\\w+)");

    /** Operations a relying party can start. */
    public enum Operation {
        REG, AUTH
    }

    /** What the relying party passes with a call. */
    public static class RPData {
        public boolean checkPolicy;
        public Map<String, String> channelBindings;
        private ActivityProxy callerActivityProxy;

        public void setCallerActivityProxy(ActivityProxy callerActivityProxy) {
            this.callerActivityProxy = callerActivityProxy;
        }
    }

    /** A call's outcome and, on success, the message for the server (may be null). */
    public static class ResponseData {
        public ResultType status;
        public String message;

        public ResponseData(ResultType status, String message) {
            this.status = status;
            this.message = message;
        }
    }

    private final Context context;
    private UafClient client;

    public AppSDK2(Context context) {
        this.context = context;
    }

    public AppSDK2 addAppSDK(IAppSDK appSdk) {
        if (appSdk instanceof UafClient) {
            client = (UafClient) appSdk;
        }
        return this;
    }

    /** A random id made once per installation and kept in the app's preferences. */
    public synchronized String getDeviceId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /** Starts a registration or authentication; needs an authenticator that can take part. */
    public ResponseData initOperation(Operation operation, RPData rpData) {
        if (client == null || !client.isInitialised() || operation == null) {
            return new ResponseData(ResultType.FAILURE, null);
        }
        if (client.authenticatorCount() == 0) {
            Logger.i(TAG, "initOperation " + operation + ": no suitable authenticator");
            return new ResponseData(ResultType.NO_SUITABLE_AUTHENTICATOR, null);
        }
        return new ResponseData(ResultType.FAILURE, null);
    }

    /**
     * Processes a UAF message from the server. A deregistration needs no authenticator (there are
     * no keys to delete) and succeeds without a response message; a registration or authentication
     * request, or a policy check, finds no suitable authenticator.
     */
    public ResponseData process(RPData rpData, String message) {
        if (client == null || !client.isInitialised()) {
            return new ResponseData(ResultType.FAILURE, null);
        }
        String op = message == null ? null : uafOperation(message);
        if (op == null) {
            return new ResponseData(ResultType.PROTOCOL_ERROR, null);
        }
        if ("Dereg".equals(op)) {
            return new ResponseData(ResultType.SUCCESS, null);
        }
        if (!"Reg".equals(op) && !"Auth".equals(op)) {
            return new ResponseData(ResultType.PROTOCOL_ERROR, null);
        }
        Logger.i(TAG, "process " + op + (rpData != null && rpData.checkPolicy ? " (policy check)" : "")
                + ": no suitable authenticator");
        return new ResponseData(ResultType.NO_SUITABLE_AUTHENTICATOR, null);
    }

    static String uafOperation(String message) {
        Matcher matcher = UAF_OP.matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }
}
