package com.velledex.cacheengine.vpn;

import app.settings2.SettingsFragment;

/**
 * The settings of the VPN build (VpnSettingsActivity's fragment): the app's settings as
 * SettingsFragment shows them.
 */
public class VpnSettingsFragment extends SettingsFragment {
}
