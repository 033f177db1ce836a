package fcm.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valsaro.commonssdk.models.RunTimeVariables;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.valsaro.fcmhandler.FCMHandlerImpl;
import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.ServiceManager;

import app.core.PrefKey;

import java.util.HashMap;

/**
 * The app's push (FCM) service: the identity SDK's data messages go to its {@link FCMHandlerImpl}, the others to
 * the {@link FcmMessageHandler} of the app's graph;
 * a new token goes to the service manager (command 505), which sends it to the management console.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        java.util.Map<String, String> data = remoteMessage.getData();
        if (data.containsKey(FCMHandlerImpl.F_DAT) || data.containsKey(FCMHandlerImpl.APP_ID)) {
            // the identity SDK's pushes (a device DAT, a sign-in approval) go to its handler with the
            // OAuth parameters of the host's last facade call, and the facade's client id
            AsdkContextProvider.initializeContextIfNeeded(this);
            HashMap<String, String> oauthParams = new HashMap<>(RunTimeVariables.getInstance().getOauthParams());
            if (!oauthParams.containsKey("client_id")) {
                oauthParams.put("client_id", RunTimeVariables.getInstance().getClientId());
            }
            try {
                FCMHandlerImpl.Companion.getInstance(RunTimeVariables.getInstance().getEnvironment())
                        .onMessageReceived(remoteMessage, oauthParams);
            } catch (ASDKException e) {
                AsdkLog.e(e);
            }
            return;
        }
        ((CacheComponent) ComponentProvider.INSTANCE.getComponent(this).get()).getFcmMessageHandler().handleFcmMessage(data);
    }

    @Override
    public void onNewToken(String token) {
        ServiceManager.startServiceIntent(this, new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("com.velledex.cacheengine.command", 505).putExtra(PrefKey.FCM_TOKEN.getKey(), token));
    }
}
