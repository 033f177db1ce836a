/*
 * Static helpers for the notification permission, for choosing the phone permission by API level,
 * and a base activity that sends permission results to the notification handler.
 * requestPostNotificationPermission asks with request code 118 only when the permission is missing
 * and the prompted preference is unset. handlePostNotificationResult, which the base activity
 * calls with the prefs given to setPrefs, stores that prompted flag so later calls skip the
 * request.
 */
package com.velledex.cacheengine.permissions;

import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.Preconditions2;

import com.velledex.utilities.logging.MoboLogger;

import permissions.PermissionUtils;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;

public abstract class PermissionsHelper {
    public final static Logger logger = MoboLogger.INSTANCE.getLogger(PermissionsHelper.class.getName());

    public static class PermissionsBaseActivity extends AppCompatActivity {
        /**
         * Has to be set through setPrefs before a result arrives, because
         * onRequestPermissionsResult passes it on unchecked.
         */
        public PreferenceApi prefs;

        public void setPrefs(PreferenceApi prefs) {
            Preconditions2.check(prefs != null);
            this.prefs = prefs;
        }

        /**
         * Every result goes to the notification handler whatever its code, and codes other than
         * 118 fail a precondition check there.
         */
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            handlePostNotificationResult(requestCode, permissions, grantResults, prefs);
        }
    }

    public static void requestPostNotificationPermission(Activity activity, PreferenceApi prefs) {

        if (!PermissionUtils.hasPermission(activity, POST_NOTIFICATIONS) &&
                !prefs.getBoolean(PrefKey.POST_NOTIFICATION_PERM_PROMPTED)) {
            logger.warn("prompt for post notification permission");
            // 118 is the same code handlePostNotificationResult accepts.
            ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, 118);
        }
    }

    public static String getPhoneStatePermission() {
        // On API R and later this returns READ_PHONE_NUMBERS, and on older versions
        // READ_PHONE_STATE.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return Manifest.permission.READ_PHONE_NUMBERS;
        }
        else {
            return Manifest.permission.READ_PHONE_STATE;
        }
    }

    public static void handlePostNotificationResult(int requestCode, String[] permissions, int[] grantResults, PreferenceApi prefs) {
        if (requestCode != 118) {
            Preconditions2.checkWithMessage(false,"Unknown/unexpected permission result: requestCode=" +
                    requestCode + " permissions=" + Arrays.toString(permissions));
        }
        else {
            // The API-level and permission-list check runs only when precondition checks are
            // enabled.
            if (Preconditions2.checksEnabled()) {
                Preconditions2.check((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) &&
                        (new ArrayList<>(Arrays.asList(permissions)).contains(POST_NOTIFICATIONS)));
            }
            // The prompted flag is stored whether access was granted or denied, and only
            // grantResults[0] is logged. Empty results fail the check and leave the flag unset, so
            // the next call asks again.
            if (grantResults.length > 0) {
                prefs.setBoolean(PrefKey.POST_NOTIFICATION_PERM_PROMPTED, true);
                logger.warn("POST NOTIFICATION permission: {}",(grantResults[0] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied");
                // No other action required.
                // Left up to callers to check PermissionUtils.hasPermission(context, perm)
            }
            else {
                Preconditions2.check(false);
            }
        }
    }
}
