/*
 * Mutable record of an app: its package name, version, title, source URL and domain, a row id and
 * status, and first-seen, last-seen and expiry times. The fields are public and can also be
 * reached through plain getters and setters, which store and return values unchanged.
 */
package app.netstats;

public class AppRecord {

    /**
     * Defaults to 0 until setRowId runs; status likewise starts at 0.
     */
    public long rowId = 0;

    public int status = 0;

    public String packageName;

    public String version;

    public String title;

    public String sourceUrl;

    /**
     * The three time fields are boxed Longs, so null marks a time that has not been set, and a
     * caller that unboxes one must check for null first.
     */
    public Long firstSeen;

    public Long lastSeen;

    public Long expiresAt;

    public String domain;

    public String getPackageName() {
        return packageName;
    }

    public String getDomain() {
        return domain;
    }

    public Long getFirstSeen() {
        return firstSeen;
    }

    public long getRowId() {
        return rowId;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getVersion() {
        return version;
    }

    public int getStatus() {
        return status;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    public String getTitle() {
        return title;
    }

    public void setPackageName(String newValue) {
        this.packageName = newValue;
    }

    public void setExpiresAt(Long newValue) {
        this.expiresAt = newValue;
    }

    public void setDomain(String newValue) {
        this.domain = newValue;
    }

    public void setFirstSeen(Long newValue) {
        this.firstSeen = newValue;
    }

    public void setRowId(long newValue) {
        this.rowId = newValue;
    }

    public void setSourceUrl(String newValue) {
        this.sourceUrl = newValue;
    }

    public void setVersion(String newValue) {
        this.version = newValue;
    }

    public void setStatus(int newValue) {
        this.status = newValue;
    }

    public void setLastSeen(Long newValue) {
        this.lastSeen = newValue;
    }

    public void setTitle(String newValue) {
        this.title = newValue;
    }
}
