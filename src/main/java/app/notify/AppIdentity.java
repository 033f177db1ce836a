/*
 * Checks an app's package name, app name and domain once at construction and keeps them in final
 * fields; the domain is kept as InetHelper.getBaseDomain returns it.
 */
package app.notify;

import com.velledex.web.net.InetHelper;

/**
 * Value object holding an app's package name, app name and base domain.
 */
public class AppIdentity {

    public final String packageName;

    public final String appName;

    public final String domain;

    public AppIdentity(String packageName, String appName, String domain) {
        // Each argument must be non-null and non-empty, or an IllegalArgumentException naming all
        // three values is thrown; the check runs on the raw domain, before getBaseDomain.
        if (packageName == null || packageName.isEmpty() ||
                appName == null || appName.isEmpty() ||
                domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException("Invalid arguments: packageName=" + packageName + " appName=" + appName +
                    " domain=" + domain);
        }

        this.packageName = packageName;
        this.appName = appName;
        // getDomain therefore returns the base-domain result, not the string that was passed in.
        this.domain = InetHelper.getBaseDomain(domain);
    }

    public String getAppName() {
        return appName;
    }

    public String getDomain() {
        return domain;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        StringBuilder name = new StringBuilder();
        name.append("packageName=").append(packageName).append(" appName=").
                append(appName).append(" Domain=").append(domain);
        return name.toString();
    }
}
