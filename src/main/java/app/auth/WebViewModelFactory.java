package app.auth;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.valsaro.ras.web.ASDKWebViewClient;

import java.util.HashMap;

/**
 * Makes a web page's WebViewModel for its web view client.
 */
public final class WebViewModelFactory implements ViewModelProvider.Factory {
    public final Application application;
    public final ASDKWebViewClient client;
    /** The page's OAuth parameters, when the page gives them to its model (the actions page). */
    public final HashMap oAuthParams;

    public WebViewModelFactory(Application application, ASDKWebViewClient client) {
        this(application, client, null);
    }

    public WebViewModelFactory(Application application, ASDKWebViewClient client, HashMap oAuthParams) {
        this.application = application;
        this.client = client;
        this.oAuthParams = oAuthParams;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        return (T) new WebViewModel(application, client, oAuthParams);
    }
}
