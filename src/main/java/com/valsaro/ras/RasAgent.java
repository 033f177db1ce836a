/*
 * Declares the authentication operations the host app calls: access-token, auth-code and logout
 * requests that return AsdkOperation chains, plus synchronous reads of the stored access token,
 * auth code, session id and UUID. Every member except getPendingNotifications is deprecated.
 * getPendingNotifications takes a Continuation and returns Object, which is how Java sees a Kotlin
 * suspend function.
 */
package com.valsaro.ras;

import android.content.Context;

import com.valsaro.commonssdk.models.AccessToken;
import com.valsaro.commonssdk.models.AuthCode;
import com.valsaro.commonssdk.models.SprintUserCallBackData;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.ras.model.PendingNotificationRequest;
import com.valsaro.remreporting.FlowTypes;

import java.util.Map;

import operations.AsdkOperation;

import com.valsaro.pushhandlersdk.model.PendingNotificationsResult;

import kotlin.coroutines.Continuation;

public interface RasAgent {
    /**
     * This interface provides apis related to Auth flows.
     */
    @Deprecated
    void cancelPendingAccessAuthCall();

    /**
     * flowTypes, when non-null, supplies the flow label the implementation attaches to the
     * request; otherwise the label comes from the current report parameters or a default.
     */
    @Deprecated
    AsdkOperation getAccessToken(final Context context,
                                 Map<String, String> theCustomHeaders,
                                 String userName, String password,
                                 String datToken, FlowTypes flowTypes);

    /**
     * Has no flowTypes parameter, so the implementation takes the flow label only from the current
     * report parameters or the "auth_code" default.
     */
    @Deprecated
    AsdkOperation getAuthCode(final Context context,
                              Map<String, String> theCustomHeaders,
                              String userName, String password, String datToken);


    /**
     * Ends the session through a request chain. In the implementation, datToken and context are
     * used only on the legacy path.
     */
    @Deprecated
    AsdkOperation logout(final Context context, Map<String, String> theCustomHeaders, String datToken) throws ASDKException;
    @Deprecated
    SprintUserCallBackData getSprintUserCallBackData();

    /**
     * Differs from getAccessToken(Context) only in the boolean the implementation passes to the
     * token manager: true here, false there.
     */
    @Deprecated
    AccessToken getCurrentAccessToken(Context context) throws ASDKException;

    @Deprecated
    AuthCode getCurrentAuthCode(Context context) throws ASDKException;

    @Deprecated
    String getCurrentSessionId(Context context) throws ASDKException;

    @Deprecated
    AccessToken getAccessToken(Context context) throws ASDKException;

    @Deprecated
    String getCurrentUUID(Context context) throws ASDKException;

    /**
     * Under Kotlin's calling convention, the result is either returned directly or delivered later
     * through the continuation.
     */
    Object getPendingNotifications(PendingNotificationRequest pendingNotificationRequest, Continuation<? super PendingNotificationsResult> continuation);
}
