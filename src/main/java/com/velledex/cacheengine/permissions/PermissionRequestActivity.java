/*
 * Walks a list of permissions taken from the intent one at a time. For each, it either asks the
 * system directly or first shows a configured dialog when the platform wants a rationale or the
 * stored preference marks the permission as never-ask. onCreate keeps only the permissions not yet
 * granted and loads the result handlers registered for the request id. Each onResume then calls
 * requestNextPermission, which advances permissionIndex and calls checkPermission. System answers
 * arrive in onRequestPermissionsResult, which updates the never-ask and requested flags and passes
 * each result to its handler. Once every permissionHandled entry is true, it starts an optional
 * follow-up intent and closes the task.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import app.activation.AppNotifications;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.TextUtils2;
import app.resources3.LayoutRes;

import com.velledex.cacheengine.CacheComponent;
import com.velledex.cacheengine.ComponentProvider;
import com.velledex.cacheengine.ConnectionModeHelper;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import org.slf4j.Logger;

import permissions.HandlerRegistry;
import permissions.PermissionUtils;
import permissions.RequestPermissionResultHandler;

public class PermissionRequestActivity extends Activity {
	@Inject
	public PreferenceApi prefs;
	/**
	 * Replaced in onCreate by the filtered, de-duplicated list. permissionHandled runs parallel to
	 * it, index for index.
	 */
	public String[] permissions;
	public boolean[] permissionHandled;
	public int requestId;
	/**
	 * Index of the next entry requestNextPermission will take.
	 */
	public int permissionIndex = 0;
	/**
	 * Looked up by requestId in onCreate. If it is null, findHandler throws for every permission.
	 */
	public List<RequestPermissionResultHandler> handlers;
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(PermissionRequestActivity.class.getSimpleName());

	public int getLayoutId()
	{
		return LayoutRes.permission_request_dialog;
	}

	/**
	 * Matching ignores case and the first match wins. When handlers is null or nothing matches, it
	 * throws, and the caller only logs the error.
	 */
	public final RequestPermissionResultHandler findHandler(String perm) throws NotFoundException {
		if(null != handlers)
		{
			for(RequestPermissionResultHandler handler: handlers)
			{
				if(perm.equalsIgnoreCase(handler.getPermission()))
					return handler;
			}
		}
		throw new NotFoundException("Didn't find handler for " + perm);
	}
	
	/**
	 * Each onResume call consumes one entry. Since onResume runs again when the system permission
	 * dialog closes, each return moves on by one. A null or exhausted list closes the task.
	 */
	public final void requestNextPermission(){
		if(null == permissions || permissionIndex >= permissions.length){
			finishAll();
			return;
		}
		String perm = permissions[permissionIndex];
		// The index moves before the check, so an entry that checkPermission returns from early,
		// such as one already granted, is not retried.
		permissionIndex++;
		checkPermission(perm);
	}
	
	/**
	 * Example: rationale wanted, not never-ask, config with rationale text, so a dialog whose OK
	 * requests the permission. Never-ask without rationale but with never-ask text gives a dialog
	 * whose OK opens app settings. No config and not never-ask means a direct request. Never-ask
	 * without config marks the entry handled and moves on.
	 */
	public final void checkPermission(String perm){
		if(null == perm)
			return;
		// A granted permission returns here without being marked handled, except fine location
		// when needsLocationFallback is true, which is asked again.
		if (PermissionUtils.hasPermission(this, perm) && !needsLocationFallback(perm))
			return;
		PermissionRequestDialogConfig permissionRequestDialogConfig = MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(perm);
		boolean showRationale = PermissionUtils.shouldShowRationale(this, perm);
		boolean isNeverAsk = PermissionUtils.isNeverAsk(perm, prefs);
		logger.debug("PERM: onResume permission={}, shouldShowRequestPermissionRationale={}, isNeverAskPermission={}, has config={}", perm, showRationale, isNeverAsk, (null != permissionRequestDialogConfig));
		if ((showRationale || isNeverAsk) && (null != permissionRequestDialogConfig)) {
			if (isNeverAsk && TextUtils2.isNotEmpty(permissionRequestDialogConfig.getPermissionRequestDialogNeverAsk())) {
				showPermissionDialog(perm, permissionRequestDialogConfig.getPermissionRequestDialogTitle(),
						permissionRequestDialogConfig.getPermissionRequestDialogNeverAsk(), showRationale, true);
			} else if (showRationale && TextUtils2.isNotEmpty(permissionRequestDialogConfig.getPermissionRequestDialogRationale())) {
				showPermissionDialog(perm, permissionRequestDialogConfig.getPermissionRequestDialogTitle(),
						permissionRequestDialogConfig.getPermissionRequestDialogRationale(), true, isNeverAsk);
			} else {
				// With a config but no usable text, the entry is marked handled and every
				// remaining entry is dropped by closing the task.
				logger.warn("PERM: permission={}, finishing because no dialog to show and cannot prompt", perm);
				markHandled(perm);
				finishAll();
			}
		} else if(!isNeverAsk) {
			requestPermission(perm);
		} else {
			markHandled(perm);
			requestNextPermission();
		}
	}
	
	/**
	 * Every index whose entry equals perm is marked, using case-sensitive comparison, unlike
	 * findHandler. It expects permissions to be non-null.
	 */
	public final void markHandled(String perm){
		for(int i=0; i<permissions.length; i++){
			if(permissions[i].equals(perm))
				permissionHandled[i] = true;
		}
	}

	/**
	 * finishAffinity closes this activity together with the activities below it in the task that
	 * share its affinity.
	 */
	public final void finishAll(){
		finishAffinity();
	}
	
	public final void showPermissionDialog(String perm, String title, String rationale, boolean showRationale, boolean isNeverAsk) {
		// The dialog cannot be cancelled, so OK is its only exit and always leads to either
		// settings or a request.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(rationale)
				.setPositiveButton(
						LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.promptButtonOK.name()),
						(dialog, which) -> {
							handleDialogAction(showRationale, isNeverAsk, perm, dialog, which);
						})
				.setCancelable(false)
				.create()
				.show();
	}

	public final void handleDialogAction(boolean showRationale, boolean isNeverAsk, String perm, DialogInterface dialog, int which) {
		// Only in this case, never-ask with no rationale, is the system prompt not used. The user
		// is sent to this app's details page in Settings instead.
		if (!showRationale && isNeverAsk) {
			Intent intent;
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + this.getPackageName());
			intent.setData(uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_CLEAR_TASK);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// If the details screen cannot be resolved, the general settings screen opens with
				// the same flags.
				startActivity(new Intent(Settings.ACTION_SETTINGS).setFlags(intent.getFlags()));
			}
			// Closing right after leaving for Settings means any remaining permissions are not
			// asked in this run.
			finishAll();
		}
		else {
			requestPermission(perm);
		}
	}

	/** True if perm is the fine location perm and it has to be asked for even when already granted */
	public boolean needsLocationFallback(String perm) {
		// True when the connection mode is not active or the dead-zone tracking preference is set.
		return perm.equals(Manifest.permission.ACCESS_FINE_LOCATION) &&
				(!ConnectionModeHelper.isActive(this, prefs) || prefs.getBoolean(PrefKey.TRACK_DEAD_ZONES));
	}

	public void requestPermission(String perm){
		logger.warn("PERM: onRequestPermission: permission={}", perm);
		String[] p;
		// Coarse location is asked together with fine when coarse is missing, so one result
		// callback can carry both permissions.
		if (Manifest.permission.ACCESS_FINE_LOCATION.equals(perm) && !PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			p = new String[]{perm, Manifest.permission.ACCESS_COARSE_LOCATION};
		} else {
			p = new String[]{perm};
		}

        // requestId is the request code, and onRequestPermissionsResult ignores results with any
        // other code.
        ActivityCompat.requestPermissions(this, p, requestId);

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		((CacheComponent) ComponentProvider.INSTANCE.get(getApplicationContext()).getComponent()).injectRequestActivity(this);

		Intent intent = getIntent();
		if(null != intent){
			permissions = intent.getStringArrayExtra("permission");
			requestId = intent.getIntExtra("requestId", 0);
			logger.warn("PERM: onCreate: permissions={}, requestId={}", permissions, requestId);
			// The HashSet drops duplicates but loses order. Example: intent [BACKGROUND] with fine
			// missing gives {FINE, BACKGROUND} in hash order, not in the order asked.
			Set<String> permSet = new HashSet<>();
			for(String perm: permissions){
				if(!PermissionUtils.hasPermission(this, perm)) {
					// asking first fine location and background loc perm
					// ask fine loc if background loc perm is asked to ensure fine permission is also always granted
					if(Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(perm) && !PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
						permSet.add(Manifest.permission.ACCESS_FINE_LOCATION);
					}
					permSet.add(perm);
				}
			}
			// permissionHandled is sized to the filtered list, with all entries false.
			permissions = new String[permSet.size()];
			permSet.toArray(permissions);
			permissionHandled = new boolean[permissions.length];

			requestId = intent.getIntExtra("requestId", 0);
			logger.warn("PERM: onCreate: permissions={}, requestId={}", Arrays.toString(permissions), requestId);
			handlers = HandlerRegistry.INSTANCE.getHandlers(requestId);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int rCode, String[] perms, int[] results) {
		logger.warn("PERM: onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}", rCode, org.apache.commons.lang3.ArrayUtils.toString(perms), org.apache.commons.lang3.ArrayUtils.toString(results));
		// Results with another request code or empty arrays are ignored. The system gives empty
		// arrays when the request is interrupted.
		if(rCode == requestId && perms.length > 0 && results.length > 0) {
			for(int i=0; i<perms.length; i++) {
				int r = results[i];
				String perm = perms[i];
				markHandled(perm);
				boolean shouldShowRationale = PermissionUtils.shouldShowRationale(this, perm);

				// in case permission was denied (but user neither checked Don't Ask Again*, nor the rationale dialog appears)
				logger.debug("PERM: onRequestPermissionsResult: perm={}, result={}", perm, r);
				// Example: a denied first request with no rationale marks never-ask.
				// POST_NOTIFICATIONS is marked on any denial without rationale, even after earlier
				// requests.
				if (r != PackageManager.PERMISSION_GRANTED && (!PermissionUtils.wasRequested(perm, prefs) || Manifest.permission.POST_NOTIFICATIONS.equals(perm)) && !shouldShowRationale) {
					logger.warn("PERM: onRequestPermissionsResult: User denied max times or chose never ask for perm={}", perm);
					PermissionUtils.setNeverAsk(perm, true, prefs);
				}
				// This is set after the check above, so that check still sees the state from
				// before this request.
				PermissionUtils.setRequested(perm, true, prefs);
				try {
					RequestPermissionResultHandler handler = findHandler(perm);
					handler.onPermissionResult(rCode, perm, r);
				} catch (NotFoundException e) {
					logger.error("PERM: onRequestPermissionsResult: RequestPermissionResultHandler not found for requestId={}", rCode);
				}
			}
			// The task closes only when every filtered entry has been marked, whether by a result
			// here or by checkPermission.
			boolean allHandled = true;
			for(boolean h: permissionHandled){
				if (!h){
					allHandled = false;
					break;
				}
			}

			//all permissions handled
			if(allHandled){
			    // The follow-up intent may be null, and then the task just closes.
			    Intent intent = AppNotifications.getFollowUpIntent(this);
			    if (intent != null) {
			        this.startActivity(intent);
                }
				finishAll();
			}
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		requestNextPermission();
	}
}
