package fcm.push;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.manager.ServiceManager;

import app.core.PrefKey;

/**
 * The app's push (FCM) service: data messages go to the {@link FcmMessageHandler} of the app's graph;
 * a new token goes to the service manager (command 505), which sends it to the management console.
 */
public class FcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ((CacheComponent) ComponentProvider.INSTANCE.getComponent(this).get()).getFcmMessageHandler().handleFcmMessage(remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        ServiceManager.startServiceIntent(this, new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                .putExtra("com.velledex.cacheengine.command", 505).putExtra(PrefKey.FCM_TOKEN.getKey(), token));
    }
}
