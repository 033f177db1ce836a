package app.auth;

import androidx.lifecycle.Observer;

import com.valsaro.pushhandlersdk.view.PinActivity;

/** A final failure of the push approval shows the "oops" state, which closes the screen. */
public final class PinErrorObserver implements Observer {
    public final PinActivity activity;

    public PinErrorObserver(PinActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object obj) {
        if (Boolean.TRUE.equals(obj)) {
            activity.showOopsError();
        }
    }
}
