/*
 * ViewModel factory that creates a new PinViewModel from the stored context, push auth controller
 * and parameters. The requested class is ignored, so callers must ask only for PinViewModel, or
 * their cast of the result fails.
 */
package app.auth;

import auth.PushAuthController;
import android.content.Context;

import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl;

import java.util.Map;

public final class ViewModelFactory implements androidx.lifecycle.ViewModelProvider.Factory {
    public final Context context;
    public final PushAuthController pushAuthController;
    public final Map params;

    public ViewModelFactory(Context context, PushAuthControllerImpl pushAuthControllerImpl, Map params) {
        this.context = context;
        this.pushAuthController = pushAuthControllerImpl;
        this.params = params;
    }

    @Override
    public final androidx.lifecycle.ViewModel create(Class cls) {
        return new PinViewModel(this.context, this.pushAuthController, this.params);
    }
}
