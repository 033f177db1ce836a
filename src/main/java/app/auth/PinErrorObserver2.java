/*
 * Shows the PIN activity's error messages in a dialog and records an alert analytics event for
 * each one.
 */
package app.auth;

import android.util.Log;

import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics;
import com.valsaro.pushhandlersdk.view.PinActivity;
import com.velledex.cacheengine.R;

public final class PinErrorObserver2 implements androidx.lifecycle.Observer {
    public final PinActivity activity;

    public PinErrorObserver2(PinActivity pinActivity) {
        this.activity = pinActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        // The cast assumes the LiveData carries Strings.
        String message = (String) obj;
        Log.i("dialogErrorMessage", message);
        PinActivity pinActivity = this.activity;
        // The "invalid_request" code is replaced by the localized incorrect-PIN string; any other
        // message is shown as it is; the text is kept in the activity's requestId.
        if (message.equals("invalid_request")) {
            pinActivity.requestId = pinActivity.getString(R.string.incorrect_pin_two_times);
        } else {
            pinActivity.requestId = message;
        }
        new androidx.appcompat.app.AlertDialog.Builder(pinActivity).setMessage(pinActivity.requestId).setPositiveButton(R.string.btn_ok, new PinErrorDialogListener(pinActivity)).create().show();
        // The analytics message is always the incorrect-PIN string, even when the dialog shows
        // some other text.
        TmoAnalytics.alertView("").alertMessage(pinActivity.getString(R.string.incorrect_pin_two_times)).setAlertTitle("").setPageId(pinActivity.pageName).build();
    }
}
