/*
 * Runs as an IntentService that marks each delivered intent to start in the foreground and hands
 * it to a ServiceIntentHandler. If injection succeeded in onCreate, it then disables the launcher
 * icon, starts the service class chosen by the ServiceTypeHelper on Android O and newer, may
 * record the setup-wizard prerequisite phase, and reports activation. onCreate creates the handler
 * before injecting, so the handler exists even when the component lookup throws
 * IllegalStateException. Injected fields stay null when injection is skipped, and a null
 * serviceHelper stops the activation steps.
 */
package com.melvinor.cachefront.preload;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.velledex.cacheengine.MelvinorContextRegistry;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.utilities.MelvinorPreference;
import com.velledex.utilities.logging.MoboLogger;

import app.engine.core.CommonComponent;
import app.engine.core.tasks.ServiceScheduler;
import app.engine.core.tasks.StatusReporter;
import app.engine.prefs.PreferenceStore;
import app.engine.service.ServiceIntentHandler;
import app.engine.service.ServiceStarter;
import app.engine.wifi.SetupWizard;
import app.engine.wifi.config.ServiceTypeHelper;
import app.secure.preload.internal.PreloadComponent;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ActivateMe extends IntentService {

    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(ActivateMe.class.getSimpleName());

    @Inject
    public ServiceTypeHelper serviceHelper;
    @Inject
    public ServiceScheduler scheduler;
    @Inject
    public StatusReporter statusReporter;
    @Inject
    public PreferenceStore preferences;

    /**
     * Created in onCreate rather than injected, so it is available even when injection is skipped.
     */
    public ServiceIntentHandler intentHandler;

    public ActivateMe() {
        super("ActivateMe");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        intentHandler = new ServiceIntentHandler(this);
        intentHandler.onCreate();
        try {
            // The casts assume the registry's component implements both CommonComponent and
            // PreloadComponent; only IllegalStateException is caught, so any other failure here
            // ends onCreate.
            CommonComponent component =
                    (CommonComponent) MelvinorContextRegistry.INSTANCE
                            .getMelvinorContext(getApplicationContext()).getComponent();
            ((PreloadComponent) component).inject(this);
        } catch(IllegalStateException e) {
            // component not available, injection is skipped
        }
    }

    @Override
    public void onDestroy() {
        intentHandler.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        LOG.warn("ActivateMe onHandleIntent");

        // A null intent skips the extra and is still handed to the handler below without the flag.
        if (intent != null) {
            // Flags to indicate ActivateMe intents the service should start
            // as foreground service.
            if (!intent.getBooleanExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", false)) {
                intent.putExtra("com.melvinor.sprint.securewifi.START_FOREGROUND", true);
            }
        }

        intentHandler.handleIntent(intent);

        // Null here means injection did not happen in onCreate; the intent has already been
        // handled, so only the activation steps are skipped.
        if(serviceHelper == null) {
            return;
        }

        int sdkVersion = Build.VERSION.SDK_INT;
        LOG.warn("Activated, Build.VERSION.SDK_INT {}", sdkVersion);
        PreloadServiceManager.disableLauncherIcon(serviceHelper, this, LOG);
        // Only on API 26 (O) and newer is the service started from here; on earlier versions this
        // method makes no start call.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            ServiceStarter.start(
                    this,
                    new Intent(getApplicationContext(), serviceHelper.getServiceClass()),
                    scheduler,
                    serviceHelper,
                    false
            );
        }

        // When security consent is not required, the prerequisite phase name is saved as the
        // completed setup-wizard steps; a null phase leaves the preference untouched and only
        // logs.
        if (!MoboConfigInstance.get().getGlobal().getNotifications().isAddSecurityConsentRequired()) {
            String nextPhase = SetupWizard.getPrereqPhase();
            if (nextPhase != null) {
                preferences.putString(MelvinorPreference.SETUP_WIZARD_STEPS_COMPLETED, nextPhase);
                SetupWizard.LOG.warn("setupwizard: prereq phase satisfied");
            } else {
                SetupWizard.LOG.warn("setupwizard: prereq phase not found");
            }
        }
        // Called last, after the icon, the service start and the wizard steps above.
        serviceHelper.onActivated();
    }
}
