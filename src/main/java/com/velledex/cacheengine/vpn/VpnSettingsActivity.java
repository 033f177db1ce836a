/*
 * Settings screen whose content is a new VpnSettingsFragment on each getFragment call.
 */
package com.velledex.cacheengine.vpn;

import android.app.Fragment;

import com.velledex.cacheengine.app.misc.SettingsActivity;

public class VpnSettingsActivity extends SettingsActivity {

	@Override
	public Fragment getFragment() {
		return new VpnSettingsFragment();
	}

}
