package app.core;

/**
 * Actions for Secure Wi-Fi notifications
 */
public enum SecureWifiAction {
	/** Launch the VPN */
	LAUNCH_VPN,
	/** Launch the Secure Wi-Fi activity */
	LAUNCH_SECURE_WIFI_ACTIVITY,
	/** Add this network to the auto-secure list */
	ADD_TO_AUTO_SECURE,
	/** Remove this network from the auto-secure list */
	REMOVE_FROM_AUTO_SECURE,
	/** Do not warn about this network any longer */
	ADD_DO_NOT_WARN,
	/** Proceed without securing */
	PROCEED_WITHOUT_PLUS_ONE,
	TRACK_ADD_SECURITY,
	TRACK_PROCEED_WITHOUT,
	TRACK_IGNORE,
	DISMISS_NOTIFICATION,
	/** Launch the Secure Wi-Fi activity for the READ_PHONE_STATE permission */
	LAUNCH_SECURE_WIFI_ACTIVITY_FOR_READ_PHONE_STATE;

	/** @return All enumerated values */
	public static SecureWifiAction[] allActions() {
		// This list is kept by hand in declaration order, so a new constant must also be added
		// here.
		return new SecureWifiAction[] { LAUNCH_VPN, LAUNCH_SECURE_WIFI_ACTIVITY,
				ADD_TO_AUTO_SECURE, REMOVE_FROM_AUTO_SECURE, ADD_DO_NOT_WARN, PROCEED_WITHOUT_PLUS_ONE,
				TRACK_ADD_SECURITY, TRACK_PROCEED_WITHOUT, TRACK_IGNORE, DISMISS_NOTIFICATION,
				LAUNCH_SECURE_WIFI_ACTIVITY_FOR_READ_PHONE_STATE };
	}
}
