/*
 * Runs as an unbound service that, outside VPN mode, posts a foreground notification titled with
 * the application name; tapping it opens EULAActivity. All the work happens in onCreate after
 * injection, and in VPN mode it returns early without entering the foreground. onDestroy removes
 * the notification with stopForeground(true) before the service ends.
 */
package com.melvinor.cachefront.preload;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.manager.ServiceType;
import com.velledex.utilities.logging.MoboLogger;
import com.valsaro.secure.wifi.R;

import app.engine.core.CommonComponent;
import app.engine.service.NotificationHelper;
import app.engine.wifi.config.ServiceTypeHelper;
import app.secure.preload.internal.PreloadComponent;

import javax.inject.Inject;

import org.slf4j.Logger;

public class EulaService extends Service {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(EulaService.class.getSimpleName());

    @Inject
    public ServiceTypeHelper serviceType;

    public EulaService() {
    }

    @SuppressLint("WrongConstant")
	@Override
    public void onCreate() {
        super.onCreate();
        CommonComponent component = (CommonComponent) MelvinorContextRegistry.INSTANCE
                .getMelvinorContext(getApplicationContext()).getComponent();
        ((PreloadComponent) component).inject(this);
        // VPN mode shows no agreement notification and never calls startForeground.
        if (serviceType.getServiceType() == ServiceType.VPN) {
            return;
        }

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(getApplicationContext());
        builder.setContentTitle(CacheUtilities.getApplicationName(this));
        builder.setContentText(getString(R.string.eula));
        builder.setSmallIcon(R.drawable.ic_launcher);
        Intent intent = new Intent(getApplicationContext(), EULAActivity.class);
        PendingIntent pintent = f.c.a.b.d.m.r.a.X0(getApplicationContext(), 1,
                intent,
                335577088);
        builder.setContentIntent(pintent);
        Notification notification = builder.build();
        // Foreground id 1 ties this notification to the service, so stopForeground(true) in
        // onDestroy removes it.
        startForeground(1, notification);
    }

    @Override
    public void onDestroy() {
        LOG.debug("SVC: stopForeground");
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind.
        return null;
    }
}
