package client;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * What the engine needs to know about the app it runs in: the app's screens and service (the main
 * screen, the setup wizard, the older main screen, the problem-report screen, the secure Wi-Fi
 * screen, the foreground service), how traffic reaches the engine, the app's branding resources,
 * and the client description sent to servers. The app provides one (VpnModule.provideClientContext).
 */
public interface ClientContext {

    /** The application context. */
    Context getContext();

    /** The configuration of this client (the context itself when it has no separate one). */
    ClientContext getClientConfig();

    // ------------------------------------------------------------------ screens and service

    Class<? extends Activity> getMainActivityClass();

    Class<? extends Activity> getSetupWizardActivity();

    /** Same as {@link #getSetupWizardActivity()}. */
    default Class<? extends Activity> getSetupWizardClass() {
        return getSetupWizardActivity();
    }

    /** The main screen of the older UI. */
    Class<? extends Activity> getLegacyMainActivity();

    Class<? extends Activity> getReportProblemActivity();

    Class<? extends Activity> getSecureWifiActivityClass();

    /** The engine's foreground service. */
    Class<? extends Service> getServiceClass();

    // ------------------------------------------------------------------ traffic

    ConnectionMode getConnectionMode();

    /** The host the client's traffic is sent to (the management console / proxy host). */
    String getRemoteHost();

    /** Re-reads the client's state (VPN permission and mode) after the user returns to the app. */
    void refresh();

    /** Turns the client on once its licence is active. */
    void activate();

    // ------------------------------------------------------------------ branding

    /** The logo drawable; {@code onDark} picks the variant for a dark background. */
    int getLogoResource(boolean onDark);

    /** The splash logo drawable; {@code onDark} picks the variant for a dark background. */
    int getSplashLogo(boolean onDark);

    /** The text colour for a light ({@code true}) or dark background. */
    int getTextColor(boolean onLightBackground);

    /** The small icon of notifications. */
    int getNotificationIcon();

    /** The icon of the "add security" dialog. */
    int getAddSecurityIconRes();

    /**
     * The protection status text the client shows instead of the standard one.
     *
     * @throws NotFoundException when the client has none
     */
    String getStatusTextOverride() throws NotFoundException;

    // ------------------------------------------------------------------ client description (OpenVPN peer info)

    String getGuiName();

    String getGuiVersion();

    String getPlatformVersion();

    String getPlatformArch();
}
