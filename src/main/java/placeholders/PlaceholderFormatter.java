package placeholders;

import java.util.Map;

/**
 * Expands %%NAME%% placeholders in a text from a map of names (without the percent signs) to
 * values. Placeholders without a value are left as they are.
 */
public final class PlaceholderFormatter {
    private PlaceholderFormatter() {
    }

    public static String expand(String text, Map<String, String> values) {
        if (text == null || values == null || !text.contains("%%")) {
            return text;
        }
        String result = text;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                result = result.replace("%%" + entry.getKey() + "%%", entry.getValue());
            }
        }
        return result;
    }
}
