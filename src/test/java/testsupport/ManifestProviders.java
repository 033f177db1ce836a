package testsupport;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test support: what the platform does at process start and Robolectric leaves out by default: the process is
 * named after the package (WorkManager runs work only in the app's default process), and each content provider
 * the manifest declares for the libraries is created (AsdkContextProvider, WorkManager's InitializationProvider).
 */
public final class ManifestProviders {
    private ManifestProviders() {
    }

    @SuppressWarnings("unchecked")
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        ShadowApplication.setProcessName(app.getPackageName());
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // the program's own providers need its Application (VpnApplication), which these tests don't start
            if (provider.name.startsWith("com.velledex.")) continue;
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }
}
