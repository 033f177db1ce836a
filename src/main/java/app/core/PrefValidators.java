package app.core;

/**
 * Value rules checked before a preference is written (AppPreferences): a percentage (a key whose
 * name ends in PERCENT) must lie within 0..100, for an int value and for a string holding a number.
 * Other values pass.
 */
public final class PrefValidators {

    private PrefValidators() {
    }

    public static boolean validateInt(PrefKey key, int value) {
        return !isPercent(key) || (value >= 0 && value <= 100);
    }

    public static boolean validateLong(PrefKey key, long value) {
        return !isPercent(key) || (value >= 0 && value <= 100);
    }

    public static boolean validateBoolean(PrefKey key, boolean value) {
        return true;
    }

    /** A percentage string may be null or empty (not set); otherwise it must be a number within 0..100. */
    public static boolean validateString(PrefKey key, String value) {
        if (!isPercent(key) || value == null || value.isEmpty()) {
            return true;
        }
        try {
            int percent = Integer.parseInt(value.trim());
            return percent >= 0 && percent <= 100;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isPercent(PrefKey key) {
        return key.name().endsWith("PERCENT");
    }
}
