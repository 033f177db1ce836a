package com.velledex.cacheengine.vpn;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * The VPN start after the system's VPN consent dialog (VpnCacheFrontActivity.onActivityResultImpl,
 * which VpnPromptActivity also runs). The consent itself is recorded by the caller (HASVPN,
 * VPN_USER_CANCELLED) and the start is the service manager's command 111; this step marks that
 * the consent answer came back.
 */
public final class VpnStartup {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(VpnStartup.class.getSimpleName());

    private static volatile long lastConsentAnswerMillis;

    private VpnStartup() {
    }

    /** Called when the consent dialog answered, before the answer is acted on. */
    public static void prepare() {
        lastConsentAnswerMillis = System.currentTimeMillis();
        LOGGER.debug("VPN consent answered at {}", lastConsentAnswerMillis);
    }
}
