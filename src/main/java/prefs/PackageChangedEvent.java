package prefs;

import java.util.Objects;

import app.cache3.ValueObject;

/**
 * Posted on the event bus when an app is installed or removed: its package name, whether it was
 * installed (false: removed) and its uid. The empty event (no package) asks listeners to re-read
 * the installed apps as a whole.
 */
public class PackageChangedEvent implements ValueObject {
    private final String packageName;
    private final Boolean installed;
    private final int uid;

    public PackageChangedEvent() {
        this(null, Boolean.TRUE, -1);
    }

    public PackageChangedEvent(String packageName, boolean installed, int uid) {
        this.packageName = packageName;
        this.installed = Boolean.valueOf(installed);
        this.uid = uid;
    }

    public String getPackageName() {
        return packageName;
    }

    public Boolean isInstalled() {
        return installed;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PackageChangedEvent that = (PackageChangedEvent) o;
        return uid == that.uid && Objects.equals(packageName, that.packageName) && Objects.equals(installed, that.installed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, installed, uid);
    }

    @Override
    public String toString() {
        return "PackageChangedEvent{" + packageName + (installed.booleanValue() ? " installed" : " removed") + ", uid=" + uid + "}";
    }
}
