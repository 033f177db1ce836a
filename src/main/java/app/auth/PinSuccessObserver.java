package app.auth;

import android.view.View;

import androidx.lifecycle.Observer;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pushhandlersdk.view.PinActivity;
import com.velledex.cacheengine.R;

/**
 * An accepted PIN: the confirmation is shown and the page view moves to the success page, then the
 * screen closes after the usual delay.
 */
public final class PinSuccessObserver implements Observer {
    public final PinActivity activity;

    public PinSuccessObserver(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object obj) {
        if (obj == null) {
            return;
        }
        activity.authState = 1;
        activity.binding.pinIcon.setVisibility(View.VISIBLE);
        activity.binding.errorText.setText(R.string.pin_confirmed_text_msg);
        activity.binding.resendText.setText("");
        activity.hideErrorViews();
        TmoAnalytics.pageViewStop("True Native", activity.pageName).componentId(activity.getClass().getName()).build();
        TmoAnalytics.pageViewStart("True Native", activity.successPageName).componentId(activity.getClass().getName()).build();
    }
}
