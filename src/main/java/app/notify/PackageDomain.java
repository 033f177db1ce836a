/*
 * Checked pair of a package name and its domain, with the domain kept as InetHelper.getBaseDomain
 * returns it.
 */
package app.notify;

import com.velledex.web.net.InetHelper;

/**
 * Value object holding an app's package name and base domain.
 */
public class PackageDomain {

    public final String packageName;

    public final String domain;

    public PackageDomain(String packageName, String domain) {
        // Both arguments must be non-null and non-empty, or IllegalArgumentException is thrown;
        // only the raw domain is checked, not the reduced one.
        if (packageName == null || packageName.isEmpty() ||
                domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException("Invalid arguments: packageName=" + packageName +
                    " domain=" + domain);
        }

        this.packageName = packageName;
        this.domain = InetHelper.getBaseDomain(domain);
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
        name.append("packageName=").append(packageName).append(" Domain=").append(domain);
        return name.toString();
    }
}
