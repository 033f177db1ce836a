package auth;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.auth.LoginScreen;
import app.auth.SilentLoginViewModel;
import com.valsaro.nalactivitysdk.controller.NalController;
import com.valsaro.nalactivitysdk.controller.NalControllerDat;

/**
 * Builds the sign-in screen's SilentLoginViewModel with the screen's controllers and the screen
 * itself (NALActivity) as its LoginScreen.
 */
public final class SilentLoginViewModelFactory implements ViewModelProvider.Factory {
    private final Context context;
    private final NalController nalController;
    private final NalControllerDat nalControllerDat;
    private final LoginScreen loginScreen;

    public SilentLoginViewModelFactory(Context context, NalController nalController,
                                       NalControllerDat nalControllerDat, LoginScreen loginScreen) {
        this.context = context;
        this.nalController = nalController;
        this.nalControllerDat = nalControllerDat;
        this.loginScreen = loginScreen;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(Class<T> modelClass) {
        if (!modelClass.isAssignableFrom(SilentLoginViewModel.class)) {
            throw new IllegalArgumentException("Unknown view model " + modelClass.getName());
        }
        return (T) new SilentLoginViewModel(context, nalController, nalControllerDat, loginScreen);
    }
}
