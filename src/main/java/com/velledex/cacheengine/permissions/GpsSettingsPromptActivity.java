/*
 * Shows a single yes/no dialog asking the user to turn on location services, unless
 * PermissionUtils.shouldPromptGps says no prompt is needed, in which case the activity finishes in
 * onCreate. onCreate injects prefs and requestCallback before onResume builds the dialog. Yes
 * opens the system location-source settings screen. No logs a warning and requests fine location
 * through PermissionUtils with the injected callback. Either button finishes the activity.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import app.core.PreferenceApi;

import com.velledex.cacheengine.ComponentProvider;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;

import javax.inject.Inject;
import org.slf4j.Logger;

import permissions.PermResultHandlerFactory;
import permissions.PermissionUtils;

public class GpsSettingsPromptActivity extends Activity {
	@Inject
	public PreferenceApi prefs;
	@Inject
	public PermResultHandlerFactory requestCallback;
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(GpsSettingsPromptActivity.class.getSimpleName());
	public static Logger getLogger(){ return logger; }	
	/**
	 * Set only after show(), so later onResume calls, such as on returning from another screen, do
	 * not stack a second dialog.
	 */
	public boolean dialogShown = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection has to come first because shouldPromptGps reads prefs, which is null until
		// injected.
		ComponentProvider.INSTANCE.get(getApplicationContext()).inject(this);
		// Calling finish() in onCreate makes Android skip onStart and onResume, so no dialog is
		// built.
		if (!PermissionUtils.shouldPromptGps(prefs))
			finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(dialogShown)
			return;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(MoboConfigInstance.get().getGlobal().getEnableGpsPrompt())
			.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
				        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				        finish();
				   }
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getLogger().warn("GPS disabled, fallback to network location");
					// The anonymous ArrayList subclass holds only the fine location permission,
					// and the result goes to the injected requestCallback.
					PermissionUtils.requestPermissions(getApplicationContext(), new ArrayList<String>(){{ add(Manifest.permission.ACCESS_FINE_LOCATION); }}, prefs, requestCallback);
					finish();
				}
			});
		alertDialogBuilder.show();
		dialogShown = true;
	}

}
