/*
 * Home-screen variant that launches VpnCacheService on each resume. While ENABLED is set and
 * showVpnDialog allows it, the resume also runs checkVpn, which either starts the VPN directly or
 * launches the intent VpnUtils returns, for a result. That result comes back through
 * onActivityResultImpl, which records HASVPN or VPN_USER_CANCELLED in preferences and starts the
 * VPN on approval. When the launching intent sets enable_and_close, the activity finishes after a
 * start or a cancel.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import app.activation.ServiceLauncher;
import app.core.PrefKey;
import app.core.Preconditions2;
import app.core.PreferenceApi;
import app.resources3.LayoutRes;
import app.resources3.IdRes;

import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.manager.CacheService2;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.NetworkTrafficRedirectingState;
import com.velledex.utilities.exceptions.OtherVpnRunningException;

public class VpnCacheFrontActivity extends CacheFrontActivity {

	/**
	 * Set from the return value of onActivityResultImpl: false after a cancel, so the onResume
	 * that follows the result skips checkVpn instead of prompting again; onPause resets it to
	 * true.
	 */
	private boolean showVpnDialog = true;

	/**
	 * Loaded lazily from the configured OEM whitelist values, then kept for the activity's
	 * lifetime.
	 */
	private String [] oems = null;


	private void OEMCompatability(Context context) {

		boolean isKnown = false;

		if (this.oems ==null) {

			this.oems = MoboConfigInstance.get()
					.getGlobal()
					.getOemWhitelist()
					.values()
					.toArray(new String[0]);
		}

		// Matching ignores case, so a manufacturer of ACME matches a whitelist entry acme; an
		// empty whitelist or a null manufacturer leaves isKnown false.
		String oem = Build.MANUFACTURER;
		if (this.oems != null && oems.length > 0) {
			if (oem != null) {
				for (String whiteOem : oems) {
					if (whiteOem.equalsIgnoreCase(oem)) {
						isKnown = true;
					}
				}
			}
		}

		if (!isKnown && !moboSharedPrefs.getBoolPref(PrefKey.WHITELIST_CHECKBOX))
		{
			moboSharedPrefs.getBoolPref(PrefKey.WHITELIST_SHOWN);
		}
	}

	/**
	 * Ignores the redirecting state and never checks for other running VPNs.
	 */
	public static void checkVpn(Activity act, PreferenceApi pref,
			NetworkTrafficRedirectingState state) {
		checkVpn(act, pref, false);
	}

	public static boolean onActivityResultImpl(int requestCode, int resultCode,
			Intent data, Activity act, PreferenceApi moboSharedPrefs) {

		VpnStartup.prepare();	

		// Starts true, so a result code other than OK or CANCELED returns true without touching
		// preferences.
		boolean hasVpnPermission=true;
		if (resultCode == Activity.RESULT_OK) {
			LOGGER.warn("onActivityResultImpl, RESULT_OK");
			// HASVPN is recorded and the cancelled flag cleared before the start command is sent.
			moboSharedPrefs.setBoolPref(PrefKey.HASVPN,true);
			moboSharedPrefs.setBoolPref(PrefKey.VPN_USER_CANCELLED, false);
			startVpn(act);
			hasVpnPermission = true;
		} else if (resultCode == Activity.RESULT_CANCELED) {
			LOGGER.warn("onActivityResultImp, RESULT_CANCELLED");
			hasVpnPermission=false;
			moboSharedPrefs.setBoolPref(PrefKey.VPN_USER_CANCELLED, true);
			if (shouldCloseActivity(act)) {
				act.finish();
			}
		}

		return hasVpnPermission;
	}

	public static boolean shouldCloseActivity(Activity act) {
		return act.getIntent().getBooleanExtra("enable_and_close",
				false);
	}

	private void showIncompatabilityDialog(final PreferenceApi prefs,
			final Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(LayoutRes.incompatability_dialog, null);

		builder.setTitle("Compatibility Warning").setCancelable(true)
				.setView(view);
		final AlertDialog dialog = builder.create();

		final CheckBox showAgain = (CheckBox) view
				.findViewById(IdRes.show_again);
		View ok = view.findViewById(IdRes.ok_button);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Checked stores WHITELIST_CHECKBOX as false and unchecked stores true; after
				// dismissal, checkVpn runs again.
				if (showAgain.isChecked()) {
					prefs.setBoolPref(PrefKey.WHITELIST_CHECKBOX,false);

				} else {
					prefs.setBoolPref(PrefKey.WHITELIST_CHECKBOX,true);
				}
				dialog.dismiss();

				// repeat
				checkVpn(VpnCacheFrontActivity.this, moboSharedPrefs,
						VpnCacheFrontActivity.this.serviceManagerState.getNetworkTrafficRedirectingState());
			}
		});
		// WHITELIST_SHOWN is set when the dialog is shown, not when the user answers.
		prefs.setBoolPref(PrefKey.WHITELIST_SHOWN,true);
		dialog.show();
	}

	public static void startVpn(Activity act) {

		// Sends command 111 to the service manager, then finishes only when enable_and_close was
		// set.
		ServiceManager.sendCommand(act, 111);		

		if (shouldCloseActivity(act)) {
			act.finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		

		showVpnDialog = onActivityResultImpl(requestCode, resultCode, data,
				this, moboSharedPrefs);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ALLOW_DISABLE is cleared on every creation of this activity.
		moboSharedPrefs.setBoolPref(PrefKey.ALLOW_DISABLE,false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes shouldCloseActivity read the newest intent's extras.
		setIntent(intent);
	}

	@Override
	public void onPause() {
		showVpnDialog = true;
		LOGGER.warn("onPause()");
		super.onPause();
	}

	@Override
	public void onResume() {
		LOGGER.warn("onResume()");

		// The service is launched on every resume, before the VPN check and before super.onResume.
		ServiceLauncher.launch(this, new Intent(getApplicationContext(),
				VpnCacheService.class), platformRestrictions,clientContext,
				moboSharedPrefs);

		if (moboSharedPrefs.getBoolPref(PrefKey.ENABLED) && showVpnDialog) {
			checkVpn(this, moboSharedPrefs,
					serviceManagerState.getNetworkTrafficRedirectingState());
		}

		super.onResume();
	}

	@Override
	public void onStateChanged(Context context, CacheService2.ServiceState2 state) {
		super.onStateChanged(context, state);		
	}

	@Override
	public void startCacheService() {
		ServiceLauncher.launch(this, new Intent(this, VpnCacheService.class),
				platformRestrictions,clientContext,moboSharedPrefs);
	}

	@Override
    public void startSettingsActivity() {
        Intent intent = new Intent(this, VpnSettingsActivity.class);
		startActivity(intent);
    }

	/**
	 * When buildVpnIntent throws OtherVpnRunningException, this logs and returns without starting
	 * or prompting. Otherwise Preconditions2 asserts that HASVPN is true exactly when no intent
	 * came back. A null intent starts the VPN at once; a non-null one is launched with request
	 * code 0, which onActivityResultImpl does not inspect.
	 */
	public static void checkVpn(Activity act, PreferenceApi pref,
			boolean checkOtherRunningVpns) {
		Intent intent;
		try {
			intent = VpnUtils.buildVpnIntent(act, pref,
					checkOtherRunningVpns);
		} catch (OtherVpnRunningException e) {
			LOGGER.warn("Another VPN running: {}", e.getMessage());
			return;
		}

		Preconditions2.check(pref.getBoolPref(PrefKey.HASVPN) == (intent == null));
		if (intent == null) {
			LOGGER.warn("startVpn()");
			startVpn(act);
		} else {
			LOGGER.warn("startActivityForResult()");
			act.startActivityForResult(intent, 0);
		}
	}



}
