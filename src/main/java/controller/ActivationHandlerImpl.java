package controller;

import javax.inject.Inject;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.problemreport.NetworkConfig;

/**
 * The activation state kept in the preferences: the activation input the user typed or a deep
 * link brought, and whether its one-time code was verified.
 */
public class ActivationHandlerImpl implements NetworkConfig {
    private final PreferenceApi prefs;

    @Inject
    public ActivationHandlerImpl(PreferenceApi prefs) {
        this.prefs = prefs;
    }

    @Override
    public String getActivationInput() {
        String link = prefs.getString(PrefKey.DEEP_LINK_ACTIVATION);
        if (link != null && !link.isEmpty()) {
            return link;
        }
        String input = prefs.getString(PrefKey.ACTIVATION_INPUT);
        return input == null || input.isEmpty() ? null : input;
    }

    @Override
    public boolean isActivationVerified() {
        return prefs.isPrefEnabled(PrefKey.ACTIVATION_OTP_VERIFIED);
    }

    @Override
    public void clearActivation() {
        prefs.clearPref(PrefKey.DEEP_LINK_ACTIVATION);
        prefs.clearPref(PrefKey.ACTIVATION_INPUT);
        prefs.clearPref(PrefKey.ACTIVATION_OTP_CODE);
    }
}
