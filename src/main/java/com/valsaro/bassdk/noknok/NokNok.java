/*
 * Wraps a UAF client from the NokNok app SDK around one Activity. The constructor creates the
 * client, initClient initializes it and builds the AppSDK2 that does the work, and initOperation
 * and sendToClient then pass operations and messages through that AppSDK2. initClient must run
 * first, because both calls use appSdk, which stays null until then. Each call makes a fresh
 * ActivityProxy from the stored activity and finishes it afterwards, whether the call succeeds or
 * throws. Failures surface as ASDKException built through the shared ExceptionHandler.
 */
package com.valsaro.bassdk.noknok;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Keep;

import com.noknok.android.client.appsdk.AppSDK2;
import com.noknok.android.client.appsdk.AppSDKFactory;
import com.noknok.android.client.appsdk.IAppSDK;
import com.noknok.android.client.appsdk.ProtocolType;
import com.noknok.android.client.appsdk.ResultType;
import com.noknok.android.client.utils.ActivityProxy;
import com.noknok.android.client.utils.Logger;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.ras.utils.RasPrefs;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

public class NokNok {
    public Activity activity = null;
    /**
     * Null when the factory returns no client, and set back to null after a failed init, so
     * initClient then throws instead of retrying.
     */
    public IAppSDK client;
    public final Context context;
    /**
     * Stays null until initClient either succeeds or finds the client already initialized.
     */
    public AppSDK2 appSdk;

    public NokNok(Activity activity) {
        // SDK logging is switched on as a side effect of constructing each wrapper.
        Logger.setLogEnabled(true);

        this.activity = activity;
        context = activity.getApplicationContext();
        client = AppSDKFactory.createInstance(ProtocolType.UAF, context);

        // A missing client is only logged here; it becomes an exception later, in initClient.
        if (client == null) {
            AsdkLog.e("Client not available");
        }
    }
    @Keep
    public String initOperation(AppSDK2.Operation operation) throws ASDKException {
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(activity);

        try {
            AppSDK2.RPData rpData = new AppSDK2.RPData();
            rpData.setCallerActivityProxy(activityProxy);

            // The device id is saved both to persistent prefs and to the in-memory run-time
            // variables before the operation starts, so it is stored even if the operation then
            // fails.
            String nokNokDeviceId = appSdk.getDeviceId();
            RasPrefs.getInstance().writeString("com.valsaro.rassdk.noknokdeviceid", nokNokDeviceId);
            RunTimeVariables.getInstance().setNokNokDeviceId(nokNokDeviceId);

            AppSDK2.ResponseData resp = appSdk.initOperation(operation, rpData);
            if (resp.status != ResultType.SUCCESS) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NOK_NOK_SERVER_DOWN, "initOperation failed with result status " + resp.status);
            }
            AsdkLog.d("NOKNOK initOperation::" + resp.message);
            return resp.message;
        } catch (Exception e) {
            ExceptionCode code = ExceptionCode.NOK_NOK_LIBRARY_EXCEPTION;
            String errorMessage = code.getErrorDescription();
            if (e.getMessage() != null){
                errorMessage += e.getMessage();
            }
            throw ExceptionHandler.getInstance().getSystemException(code, errorMessage);
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * Lombok's SneakyThrows lets the checked ASDKException thrown below leave this method without
     * a throws clause.
     */
    @SneakyThrows
    public final String sendToClient(CommandMode commandMode, String message) {
        ActivityProxy activityProxy = ActivityProxy.createFromActivity(activity);

        try {
            AppSDK2.RPData rpData = new AppSDK2.RPData();
            rpData.setCallerActivityProxy(activityProxy);
            // Policy checking is turned on only for POLICY_CHECK; the other two modes leave it
            // off.
            rpData.checkPolicy = commandMode == CommandMode.POLICY_CHECK;
            // All four channel-binding keys are present but carry null values.
            Map<String, String> bindingInfo = new HashMap<>();
            bindingInfo.put("serverEndPoint", null);
            bindingInfo.put("tlsServerCertificate", null);
            bindingInfo.put("cid_pubkey", null);
            bindingInfo.put("tlsUnique", null);
            rpData.channelBindings = bindingInfo;
            AppSDK2.ResponseData resp = appSdk.process(rpData, message);
            // A null response is rejected before the status check.
            if (resp == null) {
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NOK_NOK_SERVER_DOWN, "No response from client");
            }
            if (resp.status != ResultType.SUCCESS) {
                // A null status or message is replaced by placeholder text, so the formatted error
                // string never contains a bare null.
                String status = (resp.status != null) ? resp.status.name() : "responseData.status was null.  Report to nok nok!";
                String responseMessage = (resp.message != null) ? resp.message : "responseData.message was null.  Report to nok nok!";
                String errorMessage = String.format("Process failed with status: %s, %s", status, responseMessage);
                throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NOK_NOK_SERVER_DOWN, errorMessage);
            }
            // Only WITH_RESPONSE demands a message; in the other modes a successful result can
            // hand null back to the caller.
            if (commandMode == CommandMode.WITH_RESPONSE) {
                if (resp.message == null)
                    throw ExceptionHandler.getInstance().getCustomException(ExceptionCode.NOK_NOK_SERVER_DOWN, "No response message from client");
            }
            AsdkLog.d("NOKNOK sendToClientV2Api::" + resp.message);
            return resp.message;
        } finally {
            activityProxy.finish();
        }
    }

    /**
     * Chooses how sendToClient treats the call: whether the policy-check flag is set and whether a
     * response message is required.
     */
    public enum CommandMode {
        WITH_RESPONSE, WITHOUT_RESPONSE, POLICY_CHECK
    }

    //initialize nok nok and create appsdk2
    public final void initClient() {
        // Does nothing once appSdk exists, so repeated calls keep the same AppSDK2.
        if (appSdk == null) {
            if (client == null) {
                throw new IllegalStateException("Client not available");
            }
            ResultType result = client.init(context); // (re) initialize the client
            // ALREADY_INITIALIZED means an earlier init succeeded, so appSdk is created from the client.
            if (result != ResultType.ALREADY_INITIALIZED) {
                if (result == ResultType.SUCCESS) {
                    appSdk = new AppSDK2(context).addAppSDK(client);
                    AsdkLog.i("V2 REST APIs will be used");
                } else {
                    // Dropping the client makes every later initClient call fail fast with "Client
                    // not available" rather than running init again.
                    client = null;
                    AsdkLog.i("Init result: %s", result.toString());
                    throw new IllegalStateException("Could not initialize client");
                }
            } else {
                appSdk = new AppSDK2(context).addAppSDK(client);
            }
        }
    }
}
