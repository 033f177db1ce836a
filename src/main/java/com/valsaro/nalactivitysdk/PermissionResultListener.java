/*
 * Handles the answer to a runtime permission request for NALActivity, and the flow goes on whether
 * or not the permission was granted. If the biometric icon was clicked, biometric login starts at
 * once. Otherwise, after one second, the activity's view model registers biometrics with the
 * activity's user info, auth-code flag and OAuth params. The grant result itself is only logged.
 */
package com.valsaro.nalactivitysdk;

import android.os.Handler;

import androidx.activity.result.ActivityResultCallback;

import com.valsaro.exceptionhandlersdk.utils.AsdkLog;

final public class PermissionResultListener implements ActivityResultCallback {
    public final NALActivity activity;

    public PermissionResultListener(NALActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object isGranted) {
        handlePermissionResult(((Boolean) isGranted));
    }

    public final void handlePermissionResult(Boolean isGranted) {
        if (NALActivity.isBioIconClicked(activity)) {
            NALActivity.invokeBioLogin(activity);
        } else {
            // Handler() binds to the calling thread's Looper, so this must run on a thread that
            // has one, such as the main thread where activity results are delivered.
            new Handler().postDelayed(() -> proceedAfterPermission(), 1000);
        }
        if (isGranted) {
            AsdkLog.d("Permission granted");
        } else {
            AsdkLog.d("Permission declined");
        }
    }

    private void proceedAfterPermission() {
        NALActivity.getNalViewModel(activity).registerBiometric(NALActivity.getUserInfo(activity), NALActivity.isAuthCode(activity), NALActivity.getOauthParams(activity));
    }
}
