package testsupport;

import android.app.Activity;

import com.valsaro.environmentsdk.EnvironmentSdkImpl;
import com.valsaro.exceptionhandlersdk.utils.AsdkContextProvider;

import org.robolectric.Robolectric;

/** Shared set-up of the web flow tests: key store, SDK context, and environment config values. */
public final class WebFlowSupport {
    private WebFlowSupport() {
    }

    public static Activity hostActivity() {
        FakeAndroidKeyStore.install();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AsdkContextProvider.initializeContextIfNeeded(activity);
        return activity;
    }

    /** Stores an environment config value the way EnvironmentSdkImpl keeps what it loaded. */
    public static void setConfig(String environment, String key, String value) {
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeInt("ASDK_ENVIRONMENT_version", 1008);
        EnvironmentSdkImpl.INSTANCE.getEnvPrefs().writeString("ASDK_ENVIRONMENT_" + environment + "_" + key, value);
    }
}
