package platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.FeatureSubStatus;
import com.velledex.cacheengine.manager.BaseNotificationHandler;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.core.ConnectionInfo;
import app.core.PrefKey;
import app.core.PreferenceApi;
import client.ClientContext;

/**
 * The app's concrete UiHelper (CacheEngineModule.provideCacheController): the values of the
 * %%NAME%% placeholders, which sub-statuses may raise the unprotected notice, prompts, and the
 * developer overlays drawn over other apps (the status overlay, DEVOPTION_OVERLAY_ENABLED, and the
 * connection panel, SHOW_BANDWIDTH_OVERLAY), shown only while the user allows drawing over apps.
 */
@Singleton
public class CacheController extends BaseNotificationHandler {
    private Context host;
    private TextView overlayView;
    private TextView statusPanelView;

    @Inject
    public CacheController(Context context, PreferenceApi preferences, ClientContext clientContext) {
        super(preferences, clientContext);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.host = this.context;
    }

    @Override
    public Map<String, String> getPlaceholders() {
        Map<String, String> values = new HashMap<>();
        values.put("APPNAME", getAppName());
        values.put("VERSION", getVersionName());
        values.put("DEVICENAME", Build.MODEL);
        String carrier = getCarrierName();
        values.put("CARRIER", carrier);
        ConnectionInfo connection = notificationRef != null ? notificationRef.getCurrentConnection() : null;
        String ssid = connection != null && connection.getSsid() != null ? connection.getSsid() : "";
        values.put("SSID", ssid);
        boolean wifi = connection != null && connection.getConnectionType() == ConnectionType.WIFI;
        // the connection is named by its network: the Wi-Fi name, else the mobile carrier
        values.put("CONNNAME", wifi && !ssid.isEmpty() ? ssid : carrier);
        return values;
    }

    /**
     * The unprotected notice is not raised while a feature is off, being set up, or has no state
     * yet, nor when the notifications configuration blocks it.
     */
    @Override
    public boolean canShowNotification(FeatureSubStatus subStatus) {
        if (subStatus == null || subStatus == FeatureSubStatus.NONE || subStatus == FeatureSubStatus.DISABLED
                || subStatus == FeatureSubStatus.INITIALIZING) {
            return false;
        }
        return isNotificationEnabled(NotificationType.STATUS_CHANGE_UNPROTECTED);
    }

    /**
     * Over a screen: a dialog whose ok button opens the app's store page (the prompt asks for an
     * upgrade). Without a screen the prompt is posted as the upgrade-required notification.
     */
    @Override
    public void showPrompt(Object host, String title, String message, String cancel, String ok) {
        if (host instanceof Activity && !((Activity) host).isFinishing()) {
            final Activity activity = (Activity) host;
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(cancel, null)
                    .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent store = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName()));
                            store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                activity.startActivity(store);
                            } catch (android.content.ActivityNotFoundException e) {
                                UI_LOG.warn("No store to open: {}", e.getMessage());
                            }
                        }
                    })
                    .show();
        } else {
            showNotification(NotificationType.UPGRADE_REQUIRED, title, message, true, false);
        }
    }

    @Override
    public void attach(Context host) {
        this.host = host != null ? host : context;
    }

    @Override
    public void updateOverlay() {
        if (!appContextRef.isPrefEnabled(PrefKey.DEVOPTION_OVERLAY_ENABLED) || !canDrawOverlays()) {
            removeOverlay();
            return;
        }
        String text = cacheEngineRef != null && notificationRef != null
                ? cacheEngineRef.getStatusText(notificationRef.getConnectionType()) : getAppName();
        overlayView = showOverlay(overlayView, expandPlaceholders(text), Gravity.TOP | Gravity.START);
    }

    @Override
    public void removeOverlay() {
        overlayView = hideOverlay(overlayView);
    }

    @Override
    public void updateStatusPanel() {
        if (!appContextRef.isPrefEnabled(PrefKey.SHOW_BANDWIDTH_OVERLAY) || !canDrawOverlays()) {
            removeStatusPanel();
            return;
        }
        String text = notificationRef == null ? "" : notificationRef.getConnectionType()
                + (notificationRef.isConnected() ? "" : " (not connected)")
                + (notificationRef.isMetered() ? ", metered" : "");
        statusPanelView = showOverlay(statusPanelView, text, Gravity.BOTTOM | Gravity.END);
    }

    @Override
    public void removeStatusPanel() {
        statusPanelView = hideOverlay(statusPanelView);
    }

    private boolean canDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(host);
    }

    private TextView showOverlay(TextView view, String text, int gravity) {
        if (view != null) {
            view.setText(text);
            return view;
        }
        WindowManager windowManager = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        TextView created = new TextView(host);
        created.setText(text);
        created.setBackgroundColor(0x80000000);
        created.setTextColor(Color.WHITE);
        try {
            windowManager.addView(created, params);
        } catch (RuntimeException e) {
            UI_LOG.warn("Overlay not shown: {}", e.getMessage());
            return null;
        }
        return created;
    }

    private TextView hideOverlay(TextView view) {
        if (view != null) {
            WindowManager windowManager = (WindowManager) host.getSystemService(Context.WINDOW_SERVICE);
            try {
                windowManager.removeView(view);
            } catch (RuntimeException e) {
                UI_LOG.warn("Overlay already gone: {}", e.getMessage());
            }
        }
        return null;
    }

    private String getVersionName() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private String getCarrierName() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = telephony != null ? telephony.getNetworkOperatorName() : null;
        return name != null ? name : "";
    }
}
