package app.auth;

import com.valsaro.ras.utils.RasPrefs;
import com.valsaro.remmodule.GenerateRemReport;

import io.reactivex.functions.Function;

/**
 * With the DAT, asks the push controller whether the push request of the notification URL is still
 * valid; the REM report carries the stored user id as login id.
 */
public final class PinFlowSubscriber implements Function {
    public final PinViewModel viewModel;
    public final String notificationUrl;

    public PinFlowSubscriber(PinViewModel viewModel, String notificationUrl) {
        this.viewModel = viewModel;
        this.notificationUrl = notificationUrl;
    }

    @Override
    public final Object apply(Object obj) {
        GenerateRemReport.getPrimaryAppParams("bio_push").setLOGINID(RasPrefs.getInstance().readString("com.valsaro.userId", null));
        return viewModel.authController.validatePushRequestId((String) obj, notificationUrl);
    }
}
