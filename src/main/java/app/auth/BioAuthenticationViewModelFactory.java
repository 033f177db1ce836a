package app.auth;

import android.app.Activity;

import auth.PushAuthController;

import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl;
import com.valsaro.pushhandlersdk.viewmodel.PushBioAuthenticationViewModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the PushBioAuthenticationViewModel of the push authentication screen: the activity, the
 * push controller, the push's OAuth params (as strings), the requester type and whether the push
 * belongs to the PIN (2FA) flow.
 */
public final class BioAuthenticationViewModelFactory implements androidx.lifecycle.ViewModelProvider.Factory {
    public final Activity activity;
    public final PushAuthController pushAuthController;
    public final Map<String, Object> params;
    public final String requesterName;
    public final boolean isPinFlow;

    public BioAuthenticationViewModelFactory(Activity activity, PushAuthControllerImpl pushAuthControllerImpl,
            Map<String, Object> params, String requesterName, boolean isPinFlow) {
        this.activity = activity;
        this.pushAuthController = pushAuthControllerImpl;
        this.params = params;
        this.requesterName = requesterName;
        this.isPinFlow = isPinFlow;
    }

    @Override
    public <T extends androidx.lifecycle.ViewModel> T create(Class<T> cls) {
        return cls.cast(new PushBioAuthenticationViewModel(activity, pushAuthController, stringParams(params),
                requesterName == null ? "" : requesterName, isPinFlow));
    }

    /** The push's OAuth params as strings; absent values are left out rather than stored as the text "null". */
    static Map<String, String> stringParams(Map<String, Object> params) {
        Map<String, String> datParams = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    datParams.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        return datParams;
    }
}
