package app.core;

import com.velledex.utilities.logging.MoboLogger;

import org.slf4j.Logger;

/**
 * Helper methods for determining how often to prompt free users for a license.
 * 
 */
public abstract class LicensePromptHelper {
	public static final Logger logger = MoboLogger.INSTANCE.getLogger(LicensePromptHelper.class.getSimpleName());

	/**
	 * Whether we should prompt the user to purchase a license. By default, we prompt once per day.
	 * 
	 * @param prefs Preferences, to retrieve the prompt time from
	 * @param key Prompt time preference entry
	 * @return True if we should prompt
	 */
	public static boolean shouldPrompt(PreferenceApi prefs, PrefKey key) {
		// One day in milliseconds
		return shouldPromptAfter(prefs, key, 86400000L);
	}

	/**
	 * The stored prompt time is used raw for the test check and converted through DateUtils.startOfDay for the
	 * interval check.
	 */
	public static boolean shouldPromptAfter(PreferenceApi prefs, PrefKey key, long timeInterval) {
		long promptTime = prefs.getLong(key);

		long daysSincePrompt = DateUtils.startOfDay(prefs.getLong(key));
		long currentDay = DateUtils.startOfDay(System.currentTimeMillis());
		long daysSince = (currentDay - daysSincePrompt);
		// An elapsed interval returns true first, so the test setting matters only before the
		// interval has passed.
		if (daysSince >= timeInterval) {
			logger.warn("Need to prompt for: {}", key.getKey());
			return true;
		}
		// Show for testing regardless of when last shown, at most once a minute
		if (prefs.getBoolean(PrefKey.UNLICENSED_PROMPT_TEST)) {
			// The test prompt is limited to once per 60000 ms, measured from the raw stored time.
			if ((System.currentTimeMillis() - promptTime) >= 60000L) {
				logger.warn("Need to prompt for purchase testing");
				return true;
			}
		}
		logger.debug("No need to prompt for: {}", key.getKey());
		return false;
	}
}
