/*
 * Lazily creates the shared AppServices instance from the profile repository and the IO
 * dispatcher.
 */
package app.auth;

import com.valsaro.commonssdk.DispatcherProvider;
import com.valsaro.profilesdk.data.ProfileRepositoryImpl;

public final class RepositoryProvider {
    public RepositoryProvider() {
    }

    /**
     * The instance is checked once without the lock and again while holding it, so a caller that
     * waited on the lock reuses the instance another caller created instead of building a second
     * one.
     */
    public final AppServices getRepository() {
        AppServices appServices = AppServices.instance;
        if (appServices == null) {
            synchronized (this) {
                appServices = AppServices.instance;
                if (appServices == null) {
                    AppServices appServices2 = new AppServices(ProfileRepositoryImpl.companion.getInstance(), DispatcherProvider.INSTANCE.io());
                    AppServices.instance = appServices2;
                    appServices = appServices2;
                }
            }
        }
        return appServices;
    }
}
