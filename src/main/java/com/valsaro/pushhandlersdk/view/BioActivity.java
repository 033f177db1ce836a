/*
 * Shows the biometric push confirmation screen. startBioActivity stores the caller's callback in a
 * static field and launches the given intent only from a live Activity. onCreate disables
 * screenshots and places a PushBioConfirmationFragment in container_layout.
 */
package com.valsaro.pushhandlersdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import com.valsaro.commonssdk.utils.KotlinExtenstionsKt;
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode;
import com.valsaro.exceptionhandlersdk.exception.custom.CustomException;
import com.valsaro.exceptionhandlersdk.utils.AsdkLog;
import com.velledex.cacheengine.R;

import operations.BioRequestCallback;

public class BioActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares one callback, and each startBioActivity call replaces it.
     * It is set even when no launch follows.
     */
    public static BioRequestCallback callback;

    @Keep
    public static void startBioActivity(Context context, Intent intent, BioRequestCallback bioRequestCallback) {
        callback = bioRequestCallback;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // A finishing or destroyed activity cannot start the screen, so the caller is told the
            // user closed the UI instead.
            if (activity.isFinishing() || activity.isDestroyed()) {
                if (callback != null) {
                    ExceptionCode code = ExceptionCode.USER_CLOSED_UI;
                    callback.onError(new CustomException.RequestCanceledException(code.getErrorCode(), code.getErrorDescription()));
                }
            } else {
                context.startActivity(intent);
            }
        } else {
            // A non-Activity context neither launches the screen nor calls the callback; only a
            // debug log is written.
            AsdkLog.d("Unable to get activity context");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KotlinExtenstionsKt.disableScreenShot(this);
        DataBindingUtil.setContentView(this, R.layout.activity_push_bio);
        PushBioConfirmationFragment fragment = new PushBioConfirmationFragment();

        Bundle bundle = new Bundle();
        int i = PushBioConfirmationFragment.ZERO;
        fragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.container_layout, fragment).commit();
    }

}
