/*
 * Turns a JSON push message into a system notification that opens an authentication screen.
 * handleRemoteMessage parses the message and, when it names a push requestor, asks buildAuthIntent
 * for the screen chosen by the first entry that getAuthenticationOrder reads from
 * authentication_order. It copies the message fields and the caller's map into that intent and
 * hands it to showNotification, which wraps it in a PendingIntent and posts it, using a
 * high-importance channel on Android O and later.
 */
package com.valsaro.pushhandlersdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.sdk.ExceptionHandler;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.pushhandlersdk.view.BioActivity;
import com.valsaro.pushhandlersdk.view.PinActivity;
import com.velledex.cacheengine.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHandlerAgentImpl implements PushHandlerAgent {

    /**
     * Created on the first getInstance call; the method is synchronized on the class, so
     * concurrent first calls cannot create two instances.
     */
    public static PushHandlerAgentImpl instance = null;
    public static synchronized PushHandlerAgentImpl getInstance() {
        if (instance == null)
            instance = new PushHandlerAgentImpl();
        return instance;
    }

    /**
     * @param context context
     * @param remoteMessage the notification as JSON
     * @param dataMap deep link params map
     * @MethodName  handleRemoteMessage
     * @Description  Builds the authentication intent from the remote message and shows it as a notification
     */
    @Override
    public void handleRemoteMessage(Context context, String remoteMessage, Map<String, String> dataMap) throws ASDKException {
        AsdkLog.d("PushHandlerAgentImpl remoteMessage : %s", remoteMessage);

        // A missing message or a null dataMap is reported as invalid arguments. Also, size() is
        // never below zero.
        if(remoteMessage == null || TextUtils.isEmpty(remoteMessage) || dataMap == null ||
                dataMap.size()<0) {
            ExceptionHandler.getInstance().handleCustomException(ExceptionCode
                    .INVALID_ARGUMENTS, "remoteMessage or dat params is missing");
        }

        try {
            // A message that is not valid JSON throws here and ends in the catch below, so it is
            // only logged and no notification is shown.
            JSONObject object = new JSONObject(remoteMessage);

            // Messages without push_requestor_id are dropped without a notification or an error.
            if (object.has("push_requestor_id")) {

                // Null when authentication_order is missing or its first entry is neither "bio"
                // nor "pin".
                Intent intent = buildAuthIntent(context, object);
                if(intent != null) {
                    intent.putExtra("PUSH_REQUESTER", object.optString("push_requestor_id"));
                    // False only when push_requestor_id is the string "FAST": "FAST" gives false,
                    // while "fast" or a numeric value gives true, because equals compares the raw
                    // JSON value with a String.
                    intent.putExtra("2fa_flow", !object.get("push_requestor_id").equals("FAST"));
                    intent.putExtra("notification_url", object.optString("deeplink_url"));
                    intent.putExtra("notification_title", object.optString("title"));
                    intent.putExtra("notification_body", object.optString("body"));
                    intent.putExtra("location", object.optString("location"));
                    // The order is read a second time here, so the extra holds the whole array,
                    // e.g. {"bio","pin"}, or two nulls when the key is missing.
                    intent.putExtra("notification_authentication_order",
                            getAuthenticationOrder(object));
                    intent.putExtra("notification_request_id", object.optString("request_id"));
                    // The extra must be Serializable, so dataMap has to be a HashMap; any other
                    // Map type fails this cast.
                    intent.putExtra("oauthParam", (HashMap<String, String>) dataMap);

                    showNotification(context, intent, object);
                }else {
                    ExceptionHandler.getInstance().handleServiceException(ExceptionCode.NULL_VALUE,
                            "Intent should not be null");
                }
            }
        } catch (JSONException e) {
            // Parse errors are logged and swallowed, so the caller receives no exception for them.
            AsdkLog.e("Notification object" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * @param context
     * @param object
     * @MethodName buildAuthIntent
     * @description Based on AuthenticationOrder build the AuthIntent
     */
    public static Intent buildAuthIntent(Context context, JSONObject object) {
        Intent intent = null;
        // Only the first entry picks the screen: {"pin","bio"} opens PinActivity, while {"bio"}
        // opens BioActivity.
        String authenticationOrder[] = getAuthenticationOrder(object);
        // When authentication_order is missing, the default two-element array holds only nulls, so
        // a null first entry gives null.
        if (authenticationOrder.length >= 1 && authenticationOrder[0] != null) {
            switch (authenticationOrder[0]) {
                case "bio":
                    intent = new Intent(context, BioActivity.class);
                    // BioActivity opens in a new task with any existing task cleared; the "pin"
                    // case adds no flags.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    break;

                case "pin":
                    intent = new Intent(context, PinActivity.class);
                    break;
                default:
                    // Any other value leaves the intent null, which handleRemoteMessage reports as
                    // a null value.
                    AsdkLog.i("unsatified authentication order");
                    break;
            }
        }
        return intent;
    }

    /**
     * @param context
     * @param object
     * @MethodName showNotification
     * @description Create the NotificationBuilder for every Android versions and send the Notification Request to User
     */
    public static void showNotification(Context context, Intent intent, JSONObject object) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = null;
        // Android O and later need a registered notification channel before posting; older
        // releases take the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel androidChannel = new NotificationChannel("Channel-1",
                    context.getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);

            // If no NotificationManager is returned here, mBuilder stays null and posting is
            // skipped below.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(androidChannel);
                mBuilder = new NotificationCompat.Builder(context, "Channel-1")
                        .setSmallIcon(R.drawable.ic_stat_notifications)
                        .setContentTitle(object.optString("title"))
                        .setChannelId("Channel-1")
                        .setContentText(object.optString("body"))
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
            }


        }else {
            // Before O the channel id is not used, so an empty id is passed.
            mBuilder = new NotificationCompat.Builder(context, "")
                    .setSmallIcon(R.drawable.ic_stat_notifications)
                    .setContentTitle(object.optString("title"))
                    .setChannelId("Channel-1")
                    .setContentText(object.optString("body"))
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        // A distinct request code per notification keeps FLAG_CANCEL_CURRENT from cancelling the
        // PendingIntent of an earlier notification.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (mBuilder != null) {
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);

            // random notification id between 1000 and 9998
            int mNotificationId = new Random().nextInt(8999) + 1000;

            // Each call draws a new id, so successive messages normally show as separate
            // notifications rather than replacing one another.
            notificationManager.notify(mNotificationId, mBuilder.build());
        }

    }

    /**
     * @param object
     * @return authicationOrder
     * @MethodName getAuthenticationOrder
     * @description Get AuthenticaitonArray Order from JSON object
     */
    public static String[] getAuthenticationOrder(JSONObject object) {
        // Default when the key is absent or unreadable: two null entries, which buildAuthIntent
        // treats as no order.
        String[] authenticationOrder = new String[2];

        try {
            AsdkLog.d("bio push authentication order:" + object.toString());
            // getJSONArray throws when authentication_order is missing or not an array; the catch
            // then returns the default.
            JSONArray authenticationArray = object.getJSONArray("authentication_order");

            int len = authenticationArray.length();
            // An empty array also keeps the default; otherwise the result has exactly the array's
            // length, e.g. ["bio"] gives a one-element array.
            if (len > 0) {
                authenticationOrder = new String[len];
                for (int i = 0; i < len; i++) {
                    authenticationOrder[i] = authenticationArray.getString(i);
                }
            }


        } catch (JSONException e) {
            AsdkLog.e("bio push authentication order:" + e.toString());
            e.printStackTrace();
        }

        return authenticationOrder;
    }

}
