package app.core;

import com.velledex.utilities.logging.MoboLogger;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/** Utility for handling preferences related to permissions */
public abstract class PermissionPrefs {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(PermissionPrefs.class.getSimpleName());

	/**
	 * @param permission permission string
	 * @param prefs preferences
	 * @return true when this permission has never been prompted for
	 */
	public static boolean isNeverPrompted(final String permission, PreferenceApi prefs) {
		// A permission counts as never prompted while it is absent from the stored set.
		final boolean hasNeverBeenPrompted = !prefs.getStringSet2(PrefKey.HAS_PROMPTED_PERMISSIONS_SET).contains(permission);
		logger.debug("PERM: hasNeverPromptedPermission: permission={}, hasNeverBeenPrompted={}", permission,
				hasNeverBeenPrompted);
		return hasNeverBeenPrompted;
	}

	/**
	 * @param permission permission string
	 * @param prefs preferences
	 * @return true when permission prompt has been explicitly disabled
	 */
	public static boolean isNeverAsk(String permission, PreferenceApi prefs) {
		final boolean isNeverAsk = prefs.getStringSet2(PrefKey.NEVER_ASK_PERMISSIONS_SET).contains(permission);
		logger.debug("PERM: isNeverAskPermission: permission={}, isNeverAskPermission={}", permission, isNeverAsk);
		return isNeverAsk;
	}

	/**
	 * Sets whether user has been prompted for permission
	 * 
	 * @param permission the permission in question
	 * @param hasPrompted flag
	 * @param prefs preferences
	 */
	public static void setHasPrompted(String permission, boolean hasPrompted, PreferenceApi prefs) {
		PrefKey key = PrefKey.HAS_PROMPTED_PERMISSIONS_SET;
		Set<String> permissions = prefs.getStringSet2(key);
		// Works on a copy, so the set returned by the preferences is never modified in place.
		Set<String> permissionsNew = new HashSet<String>();
		permissionsNew.addAll(permissions);

		// Adding a permission already present, or removing one that is absent, still writes the
		// set back.
		if (hasPrompted) {
			permissionsNew.add(permission);
		} else {
			permissionsNew.remove(permission);
		}

		// The write result is only logged, not returned to the caller.
		boolean result = prefs.putStringSet2(key, permissionsNew);
		logger.debug("PERM: set has prompted for permission={}, hasPrompted={}, result={}", permission, hasPrompted, result);
	}

	/**
	 * Sets whether user should not be prompted for permission again
	 * 
	 * @param permission permission name
	 * @param isNeverAsk flag
	 * @param prefs preferences
	 */
	public static void setNeverAsk(String permission, boolean isNeverAsk, PreferenceApi prefs) {
		PrefKey key = PrefKey.NEVER_ASK_PERMISSIONS_SET;
		Set<String> permissions = prefs.getStringSet2(key);
		Set<String> permissionsNew = new HashSet<String>();
		// Copies for the same reason as setHasPrompted; the set is written back even when nothing
		// changed.
		permissionsNew.addAll(permissions);

		if (isNeverAsk) {
			permissionsNew.add(permission);
		} else {
			permissionsNew.remove(permission);
		}

		boolean result = prefs.putStringSet2(key, permissionsNew);
		logger.debug("PERM: set never ask for permission={}, isNeverAskPermission={}, result={}", permission, isNeverAsk, result);
	}
}
