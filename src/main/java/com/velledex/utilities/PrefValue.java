package com.velledex.utilities;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.core.PrefType;

/**
 * A typed preference value: the default of a key (see SettingsDefaults) or a value to be written in
 * a batch. The type is fixed by the constructor used.
 */
public final class PrefValue {

    /** Where a default comes from. */
    public enum ValueSource {
        /** A fixed value of the program. */
        STATIC,
        /**
         * A value taken from the configuration; such defaults are kept by CachedPrefStore, which
         * reports a key as changed when a new configuration changes its default.
         */
        DYNAMIC
    }

    private final ValueSource source;
    private final PrefType type;
    private final Object value;

    private PrefValue(ValueSource source, PrefType type, Object value) {
        this.source = source;
        this.type = type;
        this.value = value;
    }

    public PrefValue(String value) { this(ValueSource.STATIC, PrefType.String, value); }
    public PrefValue(int value) { this(ValueSource.STATIC, PrefType.Int, value); }
    public PrefValue(long value) { this(ValueSource.STATIC, PrefType.Long, value); }
    public PrefValue(float value) { this(ValueSource.STATIC, PrefType.Float, value); }
    public PrefValue(boolean value) { this(ValueSource.STATIC, PrefType.Boolean, value); }
    public PrefValue(Set<String> value) { this(ValueSource.STATIC, PrefType.StringSet, value); }

    public PrefValue(ValueSource source, String value) { this(source, PrefType.String, value); }
    public PrefValue(ValueSource source, int value) { this(source, PrefType.Int, value); }
    public PrefValue(ValueSource source, long value) { this(source, PrefType.Long, value); }
    public PrefValue(ValueSource source, float value) { this(source, PrefType.Float, value); }
    public PrefValue(ValueSource source, boolean value) { this(source, PrefType.Boolean, value); }
    public PrefValue(ValueSource source, Set<String> value) { this(source, PrefType.StringSet, value); }

    public PrefType getType() {
        return type;
    }

    public ValueSource getSource() {
        return source;
    }

    /** A default taken from the configuration, which CachedPrefStore keeps and watches. */
    public boolean isPersisted() {
        return source == ValueSource.DYNAMIC;
    }

    /** The value as an object (Boolean, Integer, Long, Float, String or Set). */
    public Object getValue() {
        return value;
    }

    /** A copy for a cache: the plain value; a string set is copied so the cache can't be changed through it. */
    public Object copy() {
        if (type == PrefType.StringSet && value != null) {
            return Collections.unmodifiableSet(new HashSet<>(getStringSetValue()));
        }
        return value;
    }

    public boolean getDefaultBoolean() {
        return (Boolean) as(PrefType.Boolean);
    }

    public int getDefaultInt() {
        return (Integer) as(PrefType.Int);
    }

    public long getDefaultLong() {
        return (Long) as(PrefType.Long);
    }

    /** A time value (a Long preference such as DEFAULT_DATE) in ms since 1970. */
    public long getMillis() {
        return getDefaultLong();
    }

    public float getDefaultFloat() {
        return (Float) as(PrefType.Float);
    }

    public String getDefaultString() {
        return (String) as(PrefType.String);
    }

    @SuppressWarnings("unchecked")
    public Set<String> getDefaultStringSet() {
        return (Set<String>) as(PrefType.StringSet);
    }

    public Set<String> getStringSetValue() {
        return getDefaultStringSet();
    }

    private Object as(PrefType wanted) {
        if (type != wanted) {
            throw new ClassCastException("Preference value is " + type + ", not " + wanted);
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PrefValue)) return false;
        PrefValue other = (PrefValue) o;
        return type == other.type && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
