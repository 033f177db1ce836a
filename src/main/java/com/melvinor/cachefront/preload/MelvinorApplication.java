/*
 * Builds the Dagger PreloadComponent for the application and exposes it through getComponent.
 * injectInto sends engine objects to the matching inject overload by their runtime type. Crash
 * reporting and remote logging are turned off, and the application installs itself as the default
 * uncaught exception handler, which logs the failure and exits the process.
 */
package com.melvinor.cachefront.preload;

import com.melvinor.cachefront.preload.permissions.PreloadPermissionRequestActivity;
import com.velledex.cacheengine.CacheFrontApplication;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnPromptActivity;
import com.velledex.cacheengine.vpn.VpnServiceManager;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.utilities.logging.MoboLogger;

import app.engine.core.CommonComponent;
import app.secure.preload.internal.DaggerPreloadComponent;
import app.secure.preload.internal.PreloadComponent;
import app.secure.preload.internal.PreloadModule;

import org.slf4j.Logger;

public class MelvinorApplication extends CacheFrontApplication
        implements Thread.UncaughtExceptionHandler {

    public static Logger LOG;

    public PreloadComponent component;

    @Override
    public void injectInto(Object obj) {
        // The checks are separate ifs, so an object matching several types is injected once per
        // match, and an object matching none is ignored.
        if (obj instanceof BaseVpnCacheService) {
            component.inject((BaseVpnCacheService) obj);
        }
        if (obj instanceof VpnServiceManager) {
            component.inject((VpnServiceManager) obj);
        }
        if (obj instanceof VpnPromptActivity) {
            component.inject((VpnPromptActivity) obj);
        }
        if (obj instanceof VpnSetupWizardActivity) {
            component.inject((VpnSetupWizardActivity) obj);
        }
    }

    @Override
    public Object getComponent() {
        return component;
    }

    @Override
    public void initComponent() {
        // commonModule is inherited from the base class; component stays null until this method
        // has run.
        this.component = DaggerPreloadComponent.builder()
                .commonModule(commonModule)
                .preloadModule(new PreloadModule())
                .build();

        CommonComponent component = this.component;
        // The component is passed both as itself and through its initializer.
        CacheUtilities.initializeComponent(getApplicationContext(), component, component.initializer());
    }

    @Override
    public boolean isCrashReportingEnabled() { return false; }

    @Override
    public boolean isRemoteLoggingEnabled() { return false; }

    @Override
    public void onCreate() {
        // Installed before super.onCreate, so failures during base startup also reach
        // uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
        super.onCreate();

        // LOG is assigned only here, which is why uncaughtException fetches its own logger instead
        // of relying on it.
        LOG = MoboLogger.INSTANCE.getLogger(MelvinorApplication.class.getSimpleName());
        LOG.warn("ACRA disabled, registered UncaughtExceptionHandler");

        CacheUtilities.setPermissionRequestActivityClass(
                PreloadPermissionRequestActivity.class);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            MoboLogger.INSTANCE.getLogger(MelvinorApplication.class.getSimpleName()).error(
                    "Uncaught exception, exiting: thread=" + thread.toString(), ex);
        } catch (Throwable t) {
            // failures while logging are ignored
        }
        // Exits with status 0 whatever the failure; logging errors are swallowed, so the exit is
        // always reached.
        System.exit(0);
    }
}
