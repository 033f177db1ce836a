/*
 * Immutable value object pairing a preference key with a nullable Boolean flag and a count,
 * compared by content across all three fields.
 */
package app.core;

import app.cache3.ValueObject;

import java.util.Objects;

/**
 * A value object simply containing a preference key, flag, and count.
 *
 */
public class PreferenceEntry implements ValueObject {

    public final String key;
    public final Boolean flag;
    public final int count;

    /**
     * Empty entry with a null key, a null flag and a zero count; Objects.equals treats the nulls
     * as equal, so two empty entries are equal.
     */
    public PreferenceEntry() {
        this(null, null, 0);
    }

    public PreferenceEntry(String key, Boolean flag, int count) {
        this.key = key;
        this.flag = flag;
        this.count = count;
    }

    public String getKey() {
        return key;
    }

    public int getCount() {
        return count;
    }

    public Boolean getFlag() {
        return flag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final PreferenceEntry that = (PreferenceEntry) o;
        return count == that.count &&
                Objects.equals(key, that.key) &&
                Objects.equals(flag, that.flag);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal entries give equal hash codes;
        // HashCodeBuilder accepts a null key and flag.
        return new org.apache.commons.lang3.builder.HashCodeBuilder()
                .append(key)
                .append(flag)
                .append(count)
                .toHashCode();
    }

}
