package platform;

import com.velledex.utilities.Platform;

/**
 * The version of the running app as the program set it at start (Platform.setCurrentVersion);
 * "unknown" before that.
 */
public final class AppVersion {

    public final String version;

    public AppVersion(String version) {
        this.version = version;
    }

    public static AppVersion current() {
        String version = Platform.getCurrentVersion();
        return new AppVersion(version == null || version.isEmpty() ? "unknown" : version);
    }

    @Override
    public String toString() {
        return version;
    }
}
