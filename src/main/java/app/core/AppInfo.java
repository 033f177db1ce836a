/*
 * Immutable pairing of a package name with a display name, plus three shared constants for the
 * unknown, uninstalled and system cases.
 */
package app.core;

public class AppInfo {
	public static final AppInfo UNKNOWN_INFO = new AppInfo("UNKNOWN", "UNKNOWN");
	public static final AppInfo UNINSTALLED_INFO = new AppInfo("UNINSTALLED", "UNINSTALLED");
	public static final AppInfo SYSTEM_INFO = new AppInfo("SYSTEM", "SYSTEM");
	public final String displayName;
	public final String packageName;

	public AppInfo(String packageName, String displayName) {
		this.packageName = packageName;
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * attr is compared with the package name and nodeValue with the display name, which is the
	 * reverse of the constructor's argument order; both comparisons pass false as the third
	 * argument.
	 */
	public boolean matches(String nodeValue, String attr) {
		return TextUtils2.equalsNullSafe(packageName, attr, false) && TextUtils2.equalsNullSafe(displayName, nodeValue, false);
	}

	@Override
	public String toString() {
		return "{packageName='" + packageName + '\'' + ", displayName='" + displayName + '\'' + '}';
	}
}
