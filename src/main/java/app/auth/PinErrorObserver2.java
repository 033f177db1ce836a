package app.auth;

import android.util.Log;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pushhandlersdk.view.PinActivity;
import com.velledex.cacheengine.R;

public final class PinErrorObserver2 implements androidx.lifecycle.v_2 {
    public final PinActivity activity;

    public PinErrorObserver2(PinActivity pinActivity) {
        this.activity = pinActivity;
    }

    @Override
    public final void d(Object obj) {
        String str = (String) obj;
        Log.i("dialogErrorMessage", str);
        PinActivity pinActivity = this.activity;
        // A message equal to "invalid_request" is replaced with the localized incorrect-PIN text;
        // other messages are shown as received.
        if (str.equals("invalid_request")) {
            pinActivity.requestId = pinActivity.getString(R.string.incorrect_pin_two_times);
        } else {
            pinActivity.requestId = str;
        }
        new androidx.appcompat.app.b_2.a_2(pinActivity).i(pinActivity.requestId).q(R.string.btn_ok, new PinErrorDialogListener(pinActivity)).a().show();
        // The analytics event always uses the incorrect-PIN text, whatever message was shown.
        TmoAnalytics.alertView("").alertMessage(pinActivity.getString(R.string.incorrect_pin_two_times)).setAlertTitle("").setPageId(pinActivity.pageName).build();
    }
}
