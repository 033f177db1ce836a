package app.auth;

import android.app.Activity;
import android.content.Context;

import auth.PushAuthController;

import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl;
import com.valsaro.pushhandlersdk.viewmodel.PushBioConfirmationViewModel;

import java.util.Map;

/**
 * Builds the PushBioConfirmationViewModel of the push confirmation screen: the screen's activity,
 * the push controller, the push's OAuth params (as strings) and the requester type.
 */
public final class BioConfirmationViewModelFactory implements androidx.lifecycle.ViewModelProvider.Factory {
    public final Context context;
    public final PushAuthController pushAuthController;
    public final Map<String, Object> params;
    public final String requesterName;

    public BioConfirmationViewModelFactory(Context context, PushAuthControllerImpl pushAuthControllerImpl,
            Map<String, Object> params, String requesterName) {
        this.context = context;
        this.pushAuthController = pushAuthControllerImpl;
        this.params = params;
        this.requesterName = requesterName;
    }

    @Override
    public <T extends androidx.lifecycle.ViewModel> T create(Class<T> cls) {
        // The fragment's context is its hosting activity.
        return cls.cast(new PushBioConfirmationViewModel((Activity) context, pushAuthController,
                BioAuthenticationViewModelFactory.stringParams(params),
                requesterName == null ? "" : requesterName));
    }
}
