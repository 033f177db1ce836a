package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.velledex.cacheengine.VpnDetector;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.Platform;
import com.velledex.utilities.exceptions.NotFoundException;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.activation.ServiceLauncher;
import app.core.PreferenceApi;
import app.problemreport.PlatformRestrictions;
import app.resources2.Drawables;
import client.ClientContext;
import client.ConnectionMode;

/**
 * The VPN app as the engine sees it (VpnModule.provideClientContext): its screens and its
 * foreground VPN service, traffic carried through the device VPN, the app's logo and notification
 * icons, and the description of this client sent to the VPN servers.
 */
@Singleton
public class ClientDependencies implements ClientContext {

    public final Context context;
    public final PreferenceApi preferences;
    public final PlatformRestrictions platformRestrictions;

    @Inject
    public ClientDependencies(Context context, PreferenceApi preferences, PlatformRestrictions platformRestrictions) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = preferences;
        this.platformRestrictions = platformRestrictions;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /** The VPN app has no separate client configuration. */
    @Override
    public ClientContext getClientConfig() {
        return this;
    }

    @Override
    public Class<? extends Activity> getMainActivityClass() {
        return VpnMainMoboActivity.class;
    }

    @Override
    public Class<? extends Activity> getSetupWizardActivity() {
        return VpnSetupWizardActivity.class;
    }

    @Override
    public Class<? extends Activity> getLegacyMainActivity() {
        return VpnSimpleCacheFrontActivity.class;
    }

    @Override
    public Class<? extends Activity> getReportProblemActivity() {
        return SendSupportRequestActivity.class;
    }

    @Override
    public Class<? extends Activity> getSecureWifiActivityClass() {
        return VpnSimpleSecureWifiActivity.class;
    }

    @Override
    public Class<? extends Service> getServiceClass() {
        return VpnCacheService.class;
    }

    @Override
    public ConnectionMode getConnectionMode() {
        return ConnectionMode.VPN;
    }

    /** The management console the client reports to, from the configuration. */
    @Override
    public String getRemoteHost() {
        return MoboConfigInstance.get().getGlobal().getManagementConsoleAddress();
    }

    /** Re-reads whether another app's VPN holds the device VPN (told on to the VPN event bus when changed). */
    @Override
    public void refresh() {
        VpnDetector.updateVpnState(context, preferences, false);
    }

    /** Starts the VPN service (as the main screen does), within the platform's background-start limits. */
    @Override
    public void activate() {
        ServiceLauncher.launch(context, new Intent(context, getServiceClass()), platformRestrictions, this, preferences);
    }

    @Override
    public int getLogoResource(boolean onDark) {
        return onDark ? Drawables.app_logo_darkbg : Drawables.app_logo_lightbg;
    }

    @Override
    public int getSplashLogo(boolean onDark) {
        return getLogoResource(onDark);
    }

    @Override
    public int getTextColor(boolean onLightBackground) {
        return onLightBackground ? Color.BLACK : Color.WHITE;
    }

    @Override
    public int getNotificationIcon() {
        return Drawables.ic_notify_vpn;
    }

    @Override
    public int getAddSecurityIconRes() {
        return Drawables.ic_security_black_24dp;
    }

    /** The VPN app shows the standard protection status text. */
    @Override
    public String getStatusTextOverride() throws NotFoundException {
        throw new NotFoundException("No status text override");
    }

    @Override
    public String getGuiName() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    @Override
    public String getGuiVersion() {
        return Platform.getCurrentVersion();
    }

    @Override
    public String getPlatformVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    @Override
    public String getPlatformArch() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 ? abis[0] : System.getProperty("os.arch");
    }
}
