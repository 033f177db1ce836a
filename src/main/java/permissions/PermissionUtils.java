package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.CacheInitializer;
import com.velledex.cacheengine.FeatureManager;
import com.velledex.cacheengine.permissions.PermissionsHelper;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepPermissionsConfig.SetupWizardPermissions;
import com.velledex.manager.EventBus;
import com.velledex.utilities.SimpleCallbackAPI;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import app.cache3.DeviceInfo;
import app.cache3.ProblemReportService;
import app.core.PrefKey;
import app.core.PreferenceApi;
import app.core.VpnController;

/**
 * The app's runtime permissions: whether one is granted, what the user answered before (asked
 * already; "never ask again"), which ones the app needs, and asking for them. Asking goes through
 * the permission request activity (CacheInitializer.getPermissionRequestActivityClass()), which
 * shows the configured rationale or "never ask" dialogs and hands each answer to the handlers
 * registered here for the request.
 */
public final class PermissionUtils {
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(PermissionUtils.class.getSimpleName());

    /** The permission the connection monitor's location readings need besides fine location. */
    public static final String REQUIRED_PERMISSION = Manifest.permission.ACCESS_COARSE_LOCATION;

    /** What reading the SIM and phone number needs on this release. */
    public static final String[] PHONE_STATE_PERMISSIONS = {PermissionsHelper.getPhoneStatePermission()};

    private PermissionUtils() {
    }

    // ------------------------------------------------------------------ granted?

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return hasPermission(context, permission);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }

    /** What checking the SIM needs (API 26 and up): the phone state permissions. */
    public static boolean hasRequiredPermission(Context context) {
        return hasPermissions(context, PHONE_STATE_PERMISSIONS);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    // ------------------------------------------------------------------ what the user answered before

    public static boolean wasRequested(String permission, PreferenceApi prefs) {
        return contains(prefs, PrefKey.HAS_PROMPTED_PERMISSIONS_SET, permission);
    }

    public static void setRequested(String permission, boolean requested, PreferenceApi prefs) {
        update(prefs, PrefKey.HAS_PROMPTED_PERMISSIONS_SET, permission, requested);
    }

    public static boolean isFirstRequest(String permission, PreferenceApi prefs) {
        return !wasRequested(permission, prefs);
    }

    /** The user chose "don't ask again" (or denied without the system offering a rationale). */
    public static boolean isNeverAsk(String permission, PreferenceApi prefs) {
        return contains(prefs, PrefKey.NEVER_ASK_PERMISSIONS_SET, permission);
    }

    public static void setNeverAsk(String permission, boolean neverAsk, PreferenceApi prefs) {
        update(prefs, PrefKey.NEVER_ASK_PERMISSIONS_SET, permission, neverAsk);
    }

    public static void markPermissionRequested(String permission, boolean requested, PreferenceApi prefs) {
        setRequested(permission, requested, prefs);
    }

    public static void markPermissionDenied(String permission, boolean denied, PreferenceApi prefs) {
        setNeverAsk(permission, denied, prefs);
    }

    /** The app may still put the system prompt up for the permission. */
    public static boolean isPromptAllowed(String permission, PreferenceApi prefs) {
        return !isNeverAsk(permission, prefs);
    }

    private static boolean contains(PreferenceApi prefs, PrefKey key, String permission) {
        Set<String> set = prefs.getStringSet2(key);
        return set != null && set.contains(permission);
    }

    private static void update(PreferenceApi prefs, PrefKey key, String permission, boolean add) {
        Set<String> old = prefs.getStringSet2(key);
        Set<String> set = old == null ? new HashSet<>() : new HashSet<>(old);
        if (add ? set.add(permission) : set.remove(permission)) {
            prefs.putStringSet2(key, set);
        }
    }

    // ------------------------------------------------------------------ what the app needs

    /** The Android permission behind a setup-wizard permission step. */
    public static String getPermissionName(SetupWizardPermissions permission) throws NotFoundException {
        if (permission == null) {
            throw new NotFoundException("no permission");
        }
        switch (permission) {
            case MSISDN:
                return PermissionsHelper.getPhoneStatePermission();
            case NOTIFICATIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return Manifest.permission.POST_NOTIFICATIONS;
                }
                throw new NotFoundException("notifications need no permission before Android 13");
            default:
                throw new NotFoundException("unknown permission " + permission);
        }
    }

    /** Notifications need asking for (Android 13 and up) and the user has not refused them for good. */
    public static boolean needsNotificationPermission(Context context, PreferenceApi prefs) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !hasPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                && !isNeverAsk(Manifest.permission.POST_NOTIFICATIONS, prefs);
    }

    /**
     * The runtime permissions the enabled features need and that are not granted yet: location for
     * the location features.
     */
    public static List<String> getDangerousPermissions(DeviceInfo deviceInfo, VpnController location,
                                                       FeatureManager featureManager, ProblemReportService prHelper) {
        List<String> result = new ArrayList<>();
        if (featureManager.isLocationFeatureEnabled()) {
            result.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return result;
    }

    /** The permissions needed now: the caller's own list, then the features' (without repeats). */
    public static List<String> buildPermissionList(Supplier<List<String>> neededPermissions, DeviceInfo deviceInfo,
                                                   VpnController location, FeatureManager featureManager,
                                                   ProblemReportService prHelper, Activity currentActivity) {
        Set<String> result = new LinkedHashSet<>(neededPermissions.get());
        result.addAll(getDangerousPermissions(deviceInfo, location, featureManager, prHelper));
        if (currentActivity != null) {
            result.removeIf(p -> hasPermission(currentActivity, p));
        }
        return new ArrayList<>(result);
    }

    /**
     * The permissions that are not granted and may still be prompted for: never asked yet, or the
     * system still offers a rationale.
     */
    public static List<String> filterPromptablePermissions(List<String> permissions, PreferenceApi prefs,
                                                           Activity activity) {
        List<String> result = new ArrayList<>();
        if (permissions == null) {
            return result;
        }
        for (String permission : permissions) {
            if (hasPermission(activity, permission)) {
                continue;
            }
            if (isFirstRequest(permission, prefs) || shouldShowRationale(activity, permission)) {
                result.add(permission);
            } else {
                LOGGER.warn("PERM: excluding {}, the user said don't ask again", permission);
            }
        }
        return result;
    }

    /** The GPS prompt is configured (its text), so the app may ask the user to turn GPS on. */
    public static boolean shouldPromptGps(PreferenceApi prefs) {
        return StringUtils.isNotBlank(MoboConfigInstance.get().getGlobal().getEnableGpsPrompt());
    }

    // ------------------------------------------------------------------ asking

    /**
     * Starts the permission request activity for the permissions, each answer going to a handler
     * from the factory. False when there is nothing to ask.
     */
    public static boolean requestPermissions(Context context, List<String> permissions, PreferenceApi prefs,
                                             PermResultHandlerFactory handlerFactory) {
        if (permissions == null || permissions.isEmpty()) {
            return false;
        }
        List<RequestPermissionResultHandler> handlers = new ArrayList<>();
        if (handlerFactory != null) {
            for (String permission : permissions) {
                handlers.add(handlerFactory.create(permission));
            }
        }
        return startRequest(context, permissions, handlers);
    }

    public static boolean promptForPermissions(Activity activity, List<String> permissions, PreferenceApi prefs,
                                               PermResultHandlerFactory handlerFactory) {
        return requestPermissions(activity, permissions, prefs, handlerFactory);
    }

    /**
     * Asks again for permissions the user denied before; the request activity shows the configured
     * rationale (or, for "never ask", the way to the app's settings) before the system prompt.
     *
     * @param showRationale logged; the rationale itself is the request activity's decision
     */
    public static boolean rerequestPermissions(Activity activity, List<String> permissions, PreferenceApi prefs,
                                               boolean showRationale, PermResultHandlerFactory handlerFactory) {
        LOGGER.warn("PERM: asking again for {} (rationale={})", permissions, showRationale);
        return requestPermissions(activity, permissions, prefs, handlerFactory);
    }

    public static boolean repromptPermissions(Activity activity, List<String> permissions, PreferenceApi prefs,
                                              boolean showRationale, PermResultHandlerFactory handlerFactory) {
        return rerequestPermissions(activity, permissions, prefs, showRationale, handlerFactory);
    }

    /**
     * Asks for the setup wizard's permissions; once every one of them has an answer, done is called.
     */
    public static void requestSetupWizPermissions(List<String> permissions, Context context, PreferenceApi prefs,
                                                  final SimpleCallbackAPI<Void> done, EventBus eventBus) {
        final AtomicInteger open = new AtomicInteger(permissions.size());
        List<RequestPermissionResultHandler> handlers = new ArrayList<>();
        for (final String permission : permissions) {
            handlers.add(new RequestPermissionResultHandler() {
                @Override
                public String getPermission() {
                    return permission;
                }

                @Override
                public void onPermissionResult(int requestCode, String perm, int result) {
                    if (open.decrementAndGet() == 0 && done != null) {
                        done.callback(null);
                    }
                }
            });
        }
        if (!startRequest(context, permissions, handlers) && done != null) {
            done.callback(null);
        }
    }

    /**
     * Asks for fine location unless granted or refused for good; true when the prompt was put up.
     */
    public static boolean promptLocationPermission(Activity activity, PreferenceApi prefs) {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        if (hasPermission(activity, permission) || !isPromptAllowed(permission, prefs)) {
            return false;
        }
        prefs.putLong(PrefKey.LAST_LOCATION_PERMISSION_PROMPT_MILLS, System.currentTimeMillis());
        List<String> permissions = new ArrayList<>();
        permissions.add(permission);
        return startRequest(activity, permissions, new ArrayList<>());
    }

    private static boolean startRequest(Context context, List<String> permissions,
                                        List<RequestPermissionResultHandler> handlers) {
        if (permissions.isEmpty()) {
            return false;
        }
        int requestId = HandlerRegistry.INSTANCE.register(handlers);
        Intent intent = new Intent(context, CacheInitializer.getPermissionRequestActivityClass());
        intent.putExtra("permission", permissions.toArray(new String[0]));
        intent.putExtra("requestId", requestId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        LOGGER.warn("PERM: requesting {} (requestId={})", permissions, requestId);
        context.startActivity(intent);
        return true;
    }
}
